/*
 * Groups the enums shared by the referral code: share channels, screen pages, referral sources,
 * attribution providers, network types, reward kinds, counter types, brand display modes and
 * balance metrics. Only AttributionProvider carries data.
 */
package com.meltario.freeway.android.util;

public class ReferralModels {

    public enum ShareChannel {
        sharing, freeway_referral
    }

    /**
     * The screen pages
     */
    public enum ScreenPage {
        USER_INFO_INTRO, USER_INFO, ALL_SET_SHARE_PAGE, KEEP_SHARING_SHARE_PAGE, EARN_PAGE
    }

    public enum ReferralSource {
        BRANCH
    }

    public enum AttributionProvider {
        BRANCH_IO("Branch.io");

        /**
         * Display text fixed by each constant's constructor argument and returned by getLabel.
         */
        private String label;

        AttributionProvider(String label) {
            this.label =  label;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum NetworkType {
        WWAN, WLAN, NONE
    }

    /**
     * The various reward kinds
     */
    public enum RewardKind {
        BRANCH_IO, RUNNING_COUNTER
    }

    public enum CounterType {
        REFERAL, COUNTER
    }

    public enum BrandDisplayMode {
        NAME, LOGO, BOTH
    }

    public enum BalanceMetric {
        TOTAL_BRANCH_REDEEMED_CREDIT, TOTAL_EARNED_BALANCE_FROM_COUNTER
    }
}
