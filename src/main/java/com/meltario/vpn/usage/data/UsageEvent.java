/*
 * Immutable record of an exhausted session, built by UsageTracker and passed to listeners through
 * onExhausted. Only the campaign id and the type can be read back.
 */
package com.meltario.vpn.usage.data;

public class UsageEvent {

    /**
     * TIME means the session end time was reached. DATA means the stored bytes plus the new bytes
     * reached the limit.
     */
    public enum ExhaustionType
    {
        DATA, // Data exhausted
        TIME // Time exhausted
    }

    private final int uid;
    private final int contentId;
    private final int campaignId;
    private final ExhaustionType type;

    protected UsageEvent(int uid, int contentId, int campaignId, ExhaustionType type) {
        this.uid = uid;
        this.contentId = contentId;
        this.type = type;
        this.campaignId = campaignId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public ExhaustionType getType() {
        return type;
    }
}
