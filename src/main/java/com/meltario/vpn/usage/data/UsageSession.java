/*
 * Immutable limits for one profile session, read by UsageTracker. A value of -1 in endTime or
 * dataLimit turns that check off.
 */
package com.meltario.vpn.usage.data;

public class UsageSession {

    private final int uid;
    private final int contentId;
    private final long startTime;
    private final long endTime;
    /**
     * Bytes. Once the stored total plus the new bytes reaches this limit, the limit itself is
     * saved as the usage total.
     */
    private final long dataLimit;

    public UsageSession(int uid, int contentId, long startTime, long endTime, long dataLimit) {
        this.uid = uid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dataLimit = dataLimit;
        this.contentId = contentId;
    }

    public int getUid() {
        return uid;
    }

    public int getContentId() {
        return contentId;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDataLimit() {
        return dataLimit;
    }

}
