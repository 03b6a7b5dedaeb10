package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.adapters.CategoryOffersListAdapter;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab page of the home screen: the catalog's offers of one list type, narrowed by the home
 * screen's search, or a message when none is left. It lives in CategoryListFragment's pager and
 * reads the search from it.
 */
public class OffersPageFragment extends BaseOfferFragment {
    private int position;
    private Utils.ListType listType;
    private RecyclerView offersList;
    private TextView emptyMessage;
    private CategoryOffersListAdapter offersAdapter;

    /**
     * Used when the framework re-creates the page; position and type then come from the
     * arguments.
     */
    public OffersPageFragment() {
    }

    public OffersPageFragment(int position, Utils.ListType listType) {
        this.position = position;
        this.listType = listType;
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("listType", listType.name());
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.position = getArguments().getInt("position");
        this.listType = Utils.ListType.valueOf(getArguments().getString("listType"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offers_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.offersList = (RecyclerView) view.findViewById(R.id.offers_recycler_view);
        this.emptyMessage = (TextView) view.findViewById(R.id.empty_message);
        this.emptyMessage.setTypeface(FontProvider.textTypeface);
        this.offersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.offersAdapter = new CategoryOffersListAdapter(getActivity(), this.listType);
        this.offersList.setAdapter(this.offersAdapter);
        getHome().addPage(this);
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getHome().removePage(this);
    }

    private CategoryListFragment getHome() {
        return (CategoryListFragment) getParentFragment();
    }

    Utils.ListType getListType() {
        return this.listType;
    }

    /**
     * Reloads the offers from the catalog and applies the home screen's search.
     */
    final void refresh() {
        CategoryListFragment home = getHome();
        List<Campaign> offers = new ArrayList<Campaign>();
        for (Campaign campaign : ServiceLocator.get(CatalogManager.class).getCampaignsByType(this.listType)) {
            if (matches(campaign, home.searchQuery, home.filterText)) {
                offers.add(campaign);
            }
        }
        this.offersAdapter.setOffers(offers);
        this.offersAdapter.refresh();
        if (offers.isEmpty()) {
            // With a search typed, the message offers to clear it; otherwise it explains the empty
            // list. It starts halfway down the space the list has on screen.
            if (TextUtils.isEmpty(home.filterText)) {
                this.emptyMessage.setText(getEmptyMessage(this.listType, false));
            } else {
                setupClickableMessage(this.emptyMessage);
            }
            this.emptyMessage.setPadding(0, getListHeight(0), 0, 0);
            this.emptyMessage.setVisibility(View.VISIBLE);
            this.offersList.setVisibility(View.GONE);
        } else {
            this.emptyMessage.setVisibility(View.GONE);
            this.offersList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * category, when set, must equal the offer's category name; text, when set, must occur in the
     * app name or the category name (text is lower case, as the search field hands it over).
     */
    private static boolean matches(Campaign campaign, String category, String text) {
        if (TextUtils.isEmpty(category) && TextUtils.isEmpty(text)) {
            return true;
        }
        Content content = campaign.getContent();
        if (content == null) {
            return false;
        }
        String name = content.getName() == null ? "" : content.getName().toLowerCase();
        String categoryName = content.getDisplayName() == null ? "" : content.getDisplayName();
        if (!TextUtils.isEmpty(category) && !category.equalsIgnoreCase(categoryName)) {
            return false;
        }
        return TextUtils.isEmpty(text) || name.contains(text) || categoryName.toLowerCase().contains(text);
    }

    /**
     * A page moved from oldIndex to newIndex in the pager takes its new index.
     */
    public void updatePositions(int oldIndex, int newIndex) {
        if (this.position == oldIndex) {
            this.position = newIndex;
            getArguments().putInt("position", newIndex);
        }
    }
}
