package com.meltario.freeway.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CatalogManager.UpdateType;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.Utils.ListType;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;
import com.meltario.freeway.android.ui.FreewayLauncherActivity;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.standin.RewardsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The home screen: the server's catalog of offers in its tabs, search, favourites and claims. The
 * screen is tall enough for every row of a page to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class HomeCatalogTest {

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();
    private final CatalogManager catalog = ServiceLocator.get(CatalogManager.class);
    private FreewayCategoryActivity home;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** A known number signs in; the app goes on to the home screen, which is started. */
    private void signInToHome(String number) throws Exception {
        host.registerUser("1", number);
        AppHost.submitNumber(number);
        AppHost.runStartedServices(3000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meltario.sponsered.open.freeway.category_freeway_2.0", next.getAction());
        home = Robolectric.buildActivity(FreewayCategoryActivity.class, next).setup().get();
        AppHost.settle(500);
    }

    private CategoryListFragment grid() {
        return (CategoryListFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_category_grid);
    }

    /** Swipes the offer pager to a section (as a tab tap does) and returns that page. */
    private View page(ListType section) throws Exception {
        assertTrue(grid().visibleSections.toString(), grid().visibleSections.contains(section));
        grid().offerViewPager.setCurrentItem(grid().visibleSections.indexOf(section));
        AppHost.settle(200);
        for (Fragment fragment : grid().getChildFragmentManager().getFragments()) {
            if (fragment instanceof OffersPageFragment && ((OffersPageFragment) fragment).getListType() == section) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page for " + section);
    }

    private List<String> texts(ListType section) throws Exception {
        return AppHost.visibleTexts(page(section));
    }

    /** Taps an offer's row; the detail screen the app asks for is started and returned. */
    private OffersAndRewardDetailActivity openOffer(ListType section, String name) throws Exception {
        findRow(page(section), name).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        OffersAndRewardDetailActivity activity = Robolectric.buildActivity(OffersAndRewardDetailActivity.class, detail).setup().get();
        AppHost.settle(200);
        return activity;
    }

    /** The clickable row around an offer's app name. */
    private static View findRow(View view, String name) {
        if (view.getId() == R.id.app_name && name.contentEquals(((TextView) view).getText())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findRow(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Pulls the list down to fetch the catalog again; returns the state it ends in. */
    private UpdateType pullToRefresh() throws Exception {
        grid().onRefresh();
        AppHost.settle(1500);
        return catalog.stateHolder.getValue();
    }

    @Test
    public void afterSignInTheHomeShowsTheServersOffersByCategory() throws Exception {
        signInToHome("5550201");

        List<String> current = texts(ListType.CURRENT);
        String[][] offers = {{"Daily News", "News"}, {"World Report", "News"}, {"Music Box", "Music"},
                {"Word Quest", "Games"}, {"Fit Coach", "Health"}, {"Step Counter", "Health"}};
        for (String[] offer : offers) {
            assertTrue(current.toString(), current.contains(offer[0]));
            assertEquals(offer[1], current.get(current.indexOf(offer[0]) + 1));
        }
        assertTrue(texts(ListType.UPCOMMING).contains("Radio Now"));
        assertFalse(current.contains("Radio Now"));
    }

    @Test
    public void searchNarrowsTheOffers() throws Exception {
        signInToHome("5550202");

        ((EditText) home.findViewById(R.id.et_search)).setText("News");
        AppHost.settle(300);

        List<String> current = texts(ListType.CURRENT);
        assertTrue(current.toString(), current.contains("Daily News") && current.contains("World Report"));
        assertFalse(current.toString(), current.contains("Music Box") || current.contains("Word Quest"));
    }

    @Test
    public void aFavouriteIsKeptByTheServerAndShowsUnderMyFaves() throws Exception {
        signInToHome("5550203");
        assertFalse(texts(ListType.MYFAV).contains("Music Box"));

        openOffer(ListType.CURRENT, "Music Box").findViewById(R.id.fav_btn).performClick();
        AppHost.settle(1000);
        assertTrue(texts(ListType.MYFAV).contains("Music Box"));

        // The server's next catalog is a new one (the favourite changed it) and names it again.
        assertEquals(UpdateType.AVAILABLE, pullToRefresh());
        assertTrue(texts(ListType.MYFAV).contains("Music Box"));
    }

    @Test
    public void claimingAnOfferReachesTheServerAndMovesItToActive() throws Exception {
        signInToHome("5550204");

        openOffer(ListType.CURRENT, "Daily News").findViewById(R.id.claimAndInstall).performClick();
        AppHost.settle(1000);
        assertTrue(texts(ListType.ACTIVE).contains("Daily News"));
        assertFalse(texts(ListType.CURRENT).contains("Daily News"));

        // The server's next catalog lists the claim.
        assertEquals(UpdateType.AVAILABLE, pullToRefresh());
        assertTrue(texts(ListType.ACTIVE).contains("Daily News"));
    }

    @Test
    public void claimingARewardOpensItsStorePageAndTracksIt() throws Exception {
        signInToHome("5550205");

        openOffer(ListType.CURRENT, "Word Quest").findViewById(R.id.claimAndInstall).performClick();
        AppHost.settle(1000);

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.wordquest", store.getDataString());
        assertEquals(301, ServiceLocator.get(RewardCompletionTracker.class).getReward("com.example.wordquest").rewardId);
        assertEquals(UpdateType.AVAILABLE, pullToRefresh());
        assertTrue(texts(ListType.ACTIVE).contains("Word Quest"));
    }

    @Test
    public void tappingATabShowsItsSectionWhileFeaturedOffersShow() throws Exception {
        signInToHome("5550208");
        assertEquals(View.VISIBLE, home.findViewById(R.id.upper_view_pager_container).getVisibility());

        home.findViewById(R.id.tab_active).performClick();
        AppHost.settle(200);
        assertEquals(grid().visibleSections.indexOf(ListType.ACTIVE), grid().offerViewPager.getCurrentItem());
        assertTrue(home.findViewById(R.id.tab_active).isSelected());
    }

    @Test
    public void aClaimedRewardsRowUnderActiveShowsItsExpiryTime() throws Exception {
        signInToHome("5550209");

        openOffer(ListType.CURRENT, "Fit Coach").findViewById(R.id.claimAndInstall).performClick();
        AppHost.settle(1000);
        assertEquals(UpdateType.AVAILABLE, pullToRefresh());
        String active = texts(ListType.ACTIVE).toString();
        assertTrue(active, active.matches("(?s).*Pending\\nExpires in \\d+ days.*"));
    }

    @Test
    public void aRewardWhoseAppIsInstalledShowsItsProgressUnderActive() throws Exception {
        PackageInfo musicBox = new PackageInfo();
        musicBox.packageName = "com.example.musicbox";
        shadowOf(app.getPackageManager()).installPackage(musicBox);
        signInToHome("5550210");
        RewardsApi.claim(host.backend, host.backend.findUser("1", "5550210"), 304);
        assertEquals(UpdateType.AVAILABLE, pullToRefresh());

        // No time has been spent in the app yet.
        ProgressBar progress = page(ListType.ACTIVE).findViewById(R.id.app_usage_progressbar);
        assertEquals(0, progress.getProgress());
    }

    @Test
    public void anUnchangedCatalogIsAnswered304AndTheCachedOffersStay() throws Exception {
        signInToHome("5550206");

        assertEquals(UpdateType.NO_CHANGE, pullToRefresh());
        assertTrue(texts(ListType.CURRENT).contains("Daily News"));
    }

    @Test
    public void aFailedFetchEndsInTheServerErrorAndStaysOnTheLauncher() throws Exception {
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN,
                host.registerUser("1", "5550207"), true);
        host.backend.stop();

        // The launcher waits for the catalog that the service it starts fetches; it retries once.
        Robolectric.buildActivity(FreewayLauncherActivity.class).setup();
        AppHost.runStartedServices(3000);

        assertTrue(AppHost.dialogMessages().contains(app.getString(R.string.dialog_server_error_message)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
