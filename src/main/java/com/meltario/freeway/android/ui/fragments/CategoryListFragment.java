package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.base.event.bus.EventCallback;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.SessionState;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.adapters.FeaturedOfferPagerAdapter;
import com.meltario.freeway.android.adapters.OffersPagerAdapter;
import com.meltario.freeway.android.ui.CounterViewHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's offer grid: the balance counter (tap for top-up), the pager of featured
 * offers with its page dots, the section tabs and a pager with one page per visible section.
 * Pulling down while the header is fully expanded refreshes the catalog; every catalog update
 * redraws the content.
 */
public class CategoryListFragment extends BaseOfferFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * How far the header is scrolled: fully open, fully collapsed, or in between.
     */
    public enum AppBarState {
        EXPANDED, COLLAPSED, IDLE
    }

    /**
     * Shows or hides one section tab (and its page).
     */
    public enum TabAction {
        SHOW_ACTIVE, SHOW_MY_FAVES, SHOW_UPCOMMING, SHOW_HISTORY, HIDE_ACTIVE, HIDE_MY_FAVES, HIDE_UPCOMMING, HIDE_HISTORY
    }

    /**
     * Turns header offsets into AppBarState changes; onStateChanged runs only when the state
     * changes.
     */
    abstract class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        private AppBarState lastState = AppBarState.EXPANDED;

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            AppBarState state;
            if (verticalOffset == 0) {
                state = AppBarState.EXPANDED;
            } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                state = AppBarState.COLLAPSED;
            } else {
                state = AppBarState.IDLE;
            }
            if (state != this.lastState) {
                this.lastState = state;
                onStateChanged(appBarLayout, state);
            }
        }

        public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarState state);
    }

    AppBarState appBarState = AppBarState.EXPANDED;
    /**
     * Page shown by the featured pager.
     */
    int currentPosition;
    Utils.ListType currentSection = Utils.ListType.CURRENT;
    /**
     * Sections with a tab, in pager order; CURRENT is always first.
     */
    List<Utils.ListType> visibleSections = new ArrayList<Utils.ListType>();
    boolean hasFeaturedOffers;
    View currentOffersContainer;
    View activeOffersContainer;
    View favOffersContainer;
    View upcommingOffersContainer;
    View historyOffersContainer;
    ViewPager offerViewPager;
    /**
     * Category picked in the home screen's drop-down; empty for all.
     */
    String searchQuery = "";
    /**
     * Lower-case text of the search field; empty for none.
     */
    String filterText = "";

    private ViewPager featuredViewPager;
    private View featuredContainer;
    private LinearLayout indicatorContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppBarLayout appBarLayout;
    private FeaturedOfferPagerAdapter featuredAdapter;
    private OffersPagerAdapter offersPagerAdapter;
    private CounterViewHandler counterViewHandler;
    private CatalogManager catalogManager;
    /**
     * False while the settings flyout is open.
     */
    private boolean refreshAllowed = true;
    private final List<OffersPageFragment> pages = new ArrayList<OffersPageFragment>();
    private final View.OnClickListener clickListener = new CategoryClickListener(this);
    private final AppBarOffsetListener appBarListener = new AppBarStateListener(this);
    private final EventCallback<CatalogManager.UpdateType> catalogListener = new CatalogUpdateListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.catalogManager = ServiceLocator.get(CatalogManager.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        this.featuredContainer = view.findViewById(R.id.upper_view_pager_container);
        this.featuredViewPager = (ViewPager) view.findViewById(R.id.featured_view_pager);
        this.indicatorContainer = (LinearLayout) view.findViewById(R.id.featured_indicator_container);
        this.offerViewPager = (ViewPager) view.findViewById(R.id.offers_view_pager);
        this.currentOffersContainer = bindTab(view, R.id.tab_current);
        this.activeOffersContainer = bindTab(view, R.id.tab_active);
        this.favOffersContainer = bindTab(view, R.id.tab_myfav);
        this.upcommingOffersContainer = bindTab(view, R.id.tab_upcomming);
        this.historyOffersContainer = bindTab(view, R.id.tab_history);
        view.findViewById(R.id.counter_container).setOnClickListener(this.clickListener);
        this.featuredContainer.setOnClickListener(this.clickListener);
        view.findViewById(R.id.bottom_view_pager_container).setOnClickListener(this.clickListener);

        this.counterViewHandler = new CounterViewHandler(getActivity());
        this.counterViewHandler.bindViews(view);

        this.featuredAdapter = new FeaturedOfferPagerAdapter(getActivity(), Utils.ListType.FEATURED.toString());
        this.featuredViewPager.setAdapter(this.featuredAdapter);
        this.featuredViewPager.addOnPageChangeListener(new PagerSelectionListener(this));
        // Pages are children of this fragment, so they find it as their parent fragment.
        this.offersPagerAdapter = new OffersPagerAdapter(getChildFragmentManager());
        this.offerViewPager.setAdapter(this.offersPagerAdapter);
        this.offerViewPager.addOnPageChangeListener(new TabPageChangeListener(this));
        this.appBarLayout.addOnOffsetChangedListener(this.appBarListener);
        this.swipeRefreshLayout.setOnRefreshListener(this);

        refreshContent(false);
    }

    private View bindTab(View root, int id) {
        TextView tab = (TextView) root.findViewById(id);
        tab.setTypeface(FontProvider.categoryTypeface);
        tab.setOnClickListener(this.clickListener);
        return tab;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.catalogManager.stateHolder.addListener(this.catalogListener);
        // From here each timer tick can add to the balance counter.
        this.counterViewHandler.startListening();
        refreshContent(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.featuredAdapter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.featuredAdapter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.catalogManager.stateHolder.removeListener(this.catalogListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.appBarLayout.removeOnOffsetChangedListener(this.appBarListener);
    }

    void addPage(OffersPageFragment page) {
        this.pages.add(page);
    }

    void removePage(OffersPageFragment page) {
        this.pages.remove(page);
    }

    /**
     * The user pulled the list down: fetch the catalog now. The spinner stops with the next
     * catalog update.
     */
    @Override
    public void onRefresh() {
        this.catalogManager.refreshImmediately();
    }

    /**
     * Runs on the UI thread for every catalog state change.
     */
    final void onCatalogUpdated() {
        this.swipeRefreshLayout.setRefreshing(false);
        refreshContent(false);
    }

    /**
     * With pageOnly, reloads only the page of the current section. Otherwise reloads the featured
     * offers and their dots, the section tabs and every page.
     */
    void refreshContent(boolean pageOnly) {
        if (getView() == null) {
            return;
        }
        if (!pageOnly) {
            this.featuredAdapter.refresh();
            this.hasFeaturedOffers = this.featuredAdapter.getCount() > 0;
            // The offer pages leave the featured header out of their height while it is hidden.
            SessionState.setFlag(!this.hasFeaturedOffers);
            this.featuredContainer.setVisibility(this.hasFeaturedOffers ? View.VISIBLE : View.GONE);
            buildIndicators(this.featuredAdapter.getCount());
            updateSections();
        }
        for (OffersPageFragment page : new ArrayList<OffersPageFragment>(this.pages)) {
            if (!pageOnly || page.getListType() == this.currentSection) {
                page.refresh();
            }
        }
    }

    /**
     * CURRENT, ACTIVE and MYFAV always have a tab (the last two explain an empty list);
     * UPCOMMING and HISTORY only while the catalog has offers of that kind. The pager is rebuilt
     * only when the set of tabs changes.
     */
    private void updateSections() {
        applyTabAction(TabAction.SHOW_ACTIVE);
        applyTabAction(TabAction.SHOW_MY_FAVES);
        applyTabAction(hasCampaigns(Utils.ListType.UPCOMMING) ? TabAction.SHOW_UPCOMMING : TabAction.HIDE_UPCOMMING);
        applyTabAction(hasCampaigns(Utils.ListType.HISTORY) ? TabAction.SHOW_HISTORY : TabAction.HIDE_HISTORY);

        List<Utils.ListType> sections = new ArrayList<Utils.ListType>();
        sections.add(Utils.ListType.CURRENT);
        Utils.ListType[] optional = {Utils.ListType.ACTIVE, Utils.ListType.MYFAV, Utils.ListType.UPCOMMING, Utils.ListType.HISTORY};
        for (Utils.ListType section : optional) {
            if (section.isEnabled()) {
                sections.add(section);
            }
        }
        if (!sections.equals(this.visibleSections)) {
            this.visibleSections = sections;
            this.offersPagerAdapter.setOfferTypes(sections);
            if (!sections.contains(this.currentSection)) {
                this.currentSection = Utils.ListType.CURRENT;
            }
            this.offerViewPager.setCurrentItem(sections.indexOf(this.currentSection));
        }
        showSection(this.currentSection);
    }

    private boolean hasCampaigns(Utils.ListType type) {
        return !this.catalogManager.getCampaignsByType(type).isEmpty();
    }

    final void applyTabAction(TabAction action) {
        switch (TabActionSwitchMap.$SwitchMap$com$meltario$freeway$android$ui$fragments$CategoryListFragment$TabAction[action.ordinal()]) {
            case 1:
                setSectionVisible(Utils.ListType.ACTIVE, this.activeOffersContainer, true);
                break;
            case 2:
                setSectionVisible(Utils.ListType.MYFAV, this.favOffersContainer, true);
                break;
            case 3:
                setSectionVisible(Utils.ListType.UPCOMMING, this.upcommingOffersContainer, true);
                break;
            case 4:
                setSectionVisible(Utils.ListType.HISTORY, this.historyOffersContainer, true);
                break;
            case 5:
                setSectionVisible(Utils.ListType.ACTIVE, this.activeOffersContainer, false);
                break;
            case 6:
                setSectionVisible(Utils.ListType.MYFAV, this.favOffersContainer, false);
                break;
            case 7:
                setSectionVisible(Utils.ListType.UPCOMMING, this.upcommingOffersContainer, false);
                break;
            case 8:
                setSectionVisible(Utils.ListType.HISTORY, this.historyOffersContainer, false);
                break;
            default:
                break;
        }
    }

    private static void setSectionVisible(Utils.ListType section, View tab, boolean visible) {
        section.setEnabled(visible);
        tab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the tab of section as the selected one.
     */
    void showSection(Utils.ListType section) {
        this.currentOffersContainer.setSelected(section == Utils.ListType.CURRENT);
        this.activeOffersContainer.setSelected(section == Utils.ListType.ACTIVE);
        this.favOffersContainer.setSelected(section == Utils.ListType.MYFAV);
        this.upcommingOffersContainer.setSelected(section == Utils.ListType.UPCOMMING);
        this.historyOffersContainer.setSelected(section == Utils.ListType.HISTORY);
    }

    /**
     * One dot per featured offer, none for a single offer.
     */
    private void buildIndicators(int count) {
        this.indicatorContainer.removeAllViews();
        if (count < 2) {
            return;
        }
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            this.indicatorContainer.addView(dot);
        }
        if (this.currentPosition >= count) {
            this.currentPosition = 0;
        }
        highlightIndicator(this.currentPosition);
    }

    /**
     * The dot of the shown featured offer is orange, the others gray.
     */
    void highlightIndicator(int position) {
        for (int i = 0; i < this.indicatorContainer.getChildCount(); i++) {
            ((ImageView) this.indicatorContainer.getChildAt(i)).setImageResource(i == position ? R.drawable.f_orange : R.drawable.f_gray);
        }
    }

    /**
     * Pull-to-refresh works only while the header is fully expanded, so it does not fight the
     * header's scrolling, and while the activity allows it.
     */
    void setRefreshEnabled(boolean enabled) {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setEnabled(enabled && this.refreshAllowed);
        }
    }

    /**
     * The activity's word on refreshing (false while the settings flyout is open).
     */
    public void forwardRefreshEnabled(boolean enabled) {
        this.refreshAllowed = enabled;
        setRefreshEnabled(this.appBarState == AppBarState.EXPANDED);
    }

    /**
     * Shows only the offers of one category (the drop-down's choice); empty shows all.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query == null ? "" : query;
        refreshContent(false);
    }

    /**
     * Shows only the offers whose app or category name contains text (lower case); empty shows
     * all.
     */
    public void setFilterText(String text) {
        this.filterText = text == null ? "" : text;
        refreshContent(false);
    }

    public void filter(String text) {
        setFilterText(text);
    }

    /**
     * Results the home screen passes on: a screen that reports RESULT_OK may have changed offers,
     * so the content is reloaded.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            refreshContent(false);
        }
    }
}
