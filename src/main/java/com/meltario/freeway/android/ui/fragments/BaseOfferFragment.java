/*
 * Base for offer list fragments. It picks the empty-list text from connectivity and eligibility
 * settings, turns the clear word of a no-results search message into a tappable link, and sizes a
 * list to half the free screen height. getEmptyMessage reads deviceState and settings, and records
 * in showUndeterminedMessage whether the undetermined-eligibility text was chosen. onAttach keeps
 * the host activity, which ClearLinkSpan later uses to clear the search.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.SessionState;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.R;

public abstract class BaseOfferFragment extends BaseFragment {
    /**
     * Set only when onAttach receives an Activity; ClearLinkSpan reads it and does nothing while
     * it is null.
     */
    Activity hostActivity;
    /**
     * Result flag of getEmptyMessage. It is true only after the branch where Wi-Fi is connected,
     * no WWAN is present and WWAN was never detected.
     */
    protected boolean showUndeterminedMessage = false;

    // Returns the general message when secondMessage is set, otherwise the message for the given list.
    protected String getEmptyMessage(Utils.ListType listType, boolean secondMessage) {
        // Reset on every call, so a previous result cannot carry into this one.
        showUndeterminedMessage = false;
        String firstMessage = getString(R.string.no_featured_offer_message);
        String secondString = getString(R.string.there_are_no_offers_available_at_this_time);
        String undertermined = getString(R.string.we_cannot_determine_which_offers_are_available_for_you);
        String favText = getString(R.string.no_fav_offer);
        String upcomming = getString(R.string.there_are_no_offers_available_at_this_time_for_upcomming);

        boolean isWwan = deviceState.hasWwanConnection();
        // Each settings flag defaults to true when absent. In the force-eligible case the general
        // text is the featured message on Wi-Fi and the no-offers text otherwise; for example, no
        // Wi-Fi with UPCOMMING gives the upcoming text for the list.
        if (settings.getBoolean(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE, true)) {
            boolean isWifi = deviceState.hasWifiConnection();
            String messToShow = isWifi ? firstMessage : secondString;
            if (!isWifi || listType != Utils.ListType.MYFAV) {
                // Reads secondString before it is overwritten below, so the list gets the original
                // no-offers or upcoming text. Only MYFAV on Wi-Fi keeps the no-favourites text.
                favText = listType == Utils.ListType.UPCOMMING ? upcomming : secondString;
            }
            secondString = messToShow;
        } else if (settings.getBoolean(AppSettings.ConfigKey.IS_COUNTRY_SUPPORTED, true)
                && (!settings.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true)
                        || settings.getBoolean(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true))) {
            // Same choice as the force-eligible case, but keyed on a WWAN connection instead of
            // Wi-Fi.
            if (settings.getBoolean(AppSettings.ConfigKey.ATLEAST_ONCE_DETECTED_WWAN, true)) {
                String messToShow = isWwan ? firstMessage : secondString;
                if (!isWwan || listType != Utils.ListType.MYFAV) {
                    favText = listType == Utils.ListType.UPCOMMING ? upcomming : secondString;
                }
                secondString = messToShow;
            } else {
                // When WWAN was never detected and Wi-Fi is on, the list gets the undetermined
                // text either way, and the flag is raised only when WWAN is absent. For example,
                // Wi-Fi on and WWAN off returns the undetermined text with the flag true.
                if (Utils.isWifiConnected()) {
                    if (!isWwan) {
                        this.showUndeterminedMessage = true;
                        favText = undertermined;
                    } else {
                        favText = undertermined;
                    }
                } else if (!isWwan || listType != Utils.ListType.MYFAV) {
                    favText = listType == Utils.ListType.UPCOMMING ? upcomming : secondString;
                }
                if (!this.showUndeterminedMessage && isWwan) {
                }
                // The general message is blanked whenever WWAN was never detected.
                secondString = "";
            }
        } else {
            // Covers an unsupported country, or rewards enabled without an eligibility logic type:
            // the list also shows the no-offers text.
            favText = secondString;
        }
        // These overrides run after every branch. HISTORY always shows no_history, and ACTIVE
        // shows no_active_offers whenever deviceState reports none, whatever the connectivity.
        if (listType == Utils.ListType.HISTORY) {
            favText = getString(R.string.no_history);
        } else if (listType == Utils.ListType.ACTIVE && deviceState.hasNoActiveOffers()) {
            favText = getString(R.string.no_active_offers);
        }
        return !secondMessage ? favText : secondString;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof Activity){
            this.hostActivity= (Activity) context;
        }
    }

    /**
     * Builds the no-results search message with the clear word as a tappable link backed by
     * ClearLinkSpan.
     */
    protected void setupClickableMessage(TextView message) {
        String clear = getString(R.string.clear);
        String messageString = String.format(getString(R.string.no_offer_for_search_message), clear);
        // The span covers the first occurrence of the clear word in the formatted text, which must
        // contain that word for the indices to be valid.
        int clearStartIndex = messageString.indexOf(clear);
        int clearEndIndex = clearStartIndex + clear.length();
        message.setText(messageString);
        // LinkMovementMethod is what routes touches on the text to its ClickableSpan.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // The SPANNABLE buffer type makes getText() return a Spannable, which the cast below
        // depends on.
        message.setText(messageString, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) message.getText();
        spannable.setSpan(new ClearLinkSpan(this), clearStartIndex, clearEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Half of the screen height left below the header containers.
    protected int getListHeight(int extraPadding) {
        // Fallback when there is no activity, in which case the method returns 140.
        int height = 280;
        if (getActivity() != null) {
            Resources res = getActivity().getResources();
            DisplayMetrics dp = res.getDisplayMetrics();
            int myTotalHeight = res.getDimensionPixelSize(R.dimen.home_action_bar_height) 
                + res.getDimensionPixelSize(R.dimen.my_total_container_height) 
                + res.getDimensionPixelSize(R.dimen.tab_container_height);
            // When SessionState.isFlag() is false, the featured container height is also
            // subtracted.
            if (SessionState.isFlag()) {
                myTotalHeight += res.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top);
            } else {
                myTotalHeight += res.getDimensionPixelSize(R.dimen.featured_container_height) 
                    + res.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top);
            }
            // Extra padding is subtracted, then the result is halved with integer division. For
            // example, a 1920 px screen, 800 px of headers and 21 padding give (1920 - 800 - 21) /
            // 2 = 549. Headers taller than the screen give a negative result.
            height = (dp.heightPixels - myTotalHeight) + -extraPadding;
        }
        return height / 2;
    }
}
