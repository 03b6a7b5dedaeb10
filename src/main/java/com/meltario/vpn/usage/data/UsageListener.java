/*
 * UsageTracker callbacks: byte updates run on the worker thread, and exhaustion and map updates
 * run on the main thread.
 */
package com.meltario.vpn.usage.data;

import java.util.Map;

public interface UsageListener {

    void onUsageUpdate(String pkgName, int contentId, long amtDataUsagePost);
    void onExhausted(UsageEvent event);
    void onConsumedDataMap(Map<Integer, ConsumedData> consumedDataMap);

}
