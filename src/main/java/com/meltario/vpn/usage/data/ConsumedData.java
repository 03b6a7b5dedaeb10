/*
 * Immutable total byte count for one id, built by UsageTracker and stored as the values of its
 * shared consumed-data map.
 */
package com.meltario.vpn.usage.data;

public class ConsumedData {

    private final long totalConsumed;
    private final int campaignId;

    /**
     * Takes the id first and the total second, the reverse of the field order.
     */
    protected ConsumedData(int campaignId, long totalConsumed) {
        this.totalConsumed = totalConsumed;
        this.campaignId = campaignId;
    }

    public long getTotalConsumed() {
        return totalConsumed;
    }

    @Override
    public String toString() {
        String toString = "ComsumedData : { ";
        toString += "Total Data Consumed = " + totalConsumed + ", ";
        toString += "Campaign Id = " + campaignId + " }";
        return toString;
    }

}
