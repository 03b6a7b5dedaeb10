/*
 * Keeps a static list of carriers parsed from a comma-separated config string, plus a queue that
 * hands them out one at a time. setCarrierConfig reparses only when the string changes.
 * markRefreshNeeded flags the queue to be refilled from the full list on the next nextCarrier
 * call. nextCarrier returns NONE once the queue is empty. All of this state is static and shared
 * by every caller.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CarrierManager {
    private static Queue<Carrier> allCarriers = new ConcurrentLinkedQueue<Carrier>();
    private static Queue<Carrier> pendingCarriers = new ConcurrentLinkedQueue<Carrier>();
    private static boolean pendingRefresh;
    private static String carrierConfig;

    /**
     * Clears the list, strips brackets and splits on commas; e.g. "[1, 1003, 1, 7]" yields ATT
     * then VERIZON, since the repeated 1 is skipped and 7 matches no carrier.
     */
    private static void parseCarrierConfig(String carriersValue) {
        allCarriers.clear();
        if(!TextUtils.isEmpty(carriersValue)) {
            carriersValue = carriersValue.replace("[", "").replace("]", "");
            String[] carrierCodes = carriersValue.split(",");
            if(carrierCodes != null && carrierCodes.length > 0) {
                for(int i = 0; i < carrierCodes.length; i++) {
                    String s = carrierCodes[i];
                    if(s != null) {
                        s = s.trim();
                        if(!TextUtils.isEmpty(s)) {
                            try {
                                // A non-numeric entry throws NumberFormatException, which is
                                // printed and skipped so the remaining entries still parse.
                                Integer code = Integer.parseInt(s);
                                if(code != null) {
                                    Carrier c = Carrier.fromCode(code);
                                    if(c != null && !allCarriers.contains(c)) {
                                        allCarriers.add(c);
                                    }
                                }
                            }
                            catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private static void rebuildPending() {
        if(pendingRefresh) {
            // Works on a copy, so polling drains pendingCarriers and never allCarriers.
            pendingCarriers = new ConcurrentLinkedQueue<Carrier>(allCarriers);
            pendingRefresh = false;
        }
    }

    public static void markRefreshNeeded() {
        pendingRefresh = true;
    }

    public static Carrier nextCarrier() {
        if(pendingRefresh) {
            rebuildPending();
        }
        Carrier c = pendingCarriers == null ? null : pendingCarriers.poll();
        // An exhausted or empty queue yields NONE rather than null.
        if(c == null) {
            c = Carrier.NONE;
        }
        return c;
    }

    public static boolean hasPendingCarriers() {
        return pendingCarriers != null && pendingCarriers.size() > 0;
    }

    public static boolean isCarrierListEmpty() {
        return allCarriers == null || allCarriers.isEmpty();
    }

    /**
     * Returns true only when the value changed and was reparsed; the pending queue is not refilled
     * until markRefreshNeeded is called.
     */
    public static boolean setCarrierConfig(String carrierConfig) {
        boolean modified = !isSameValue(carrierConfig, CarrierManager.carrierConfig);
        if(modified) {
            CarrierManager.carrierConfig = carrierConfig;
            parseCarrierConfig(CarrierManager.carrierConfig);
        }
        return modified;
    }

    /**
     * Null and empty strings count as equal, otherwise the comparison is case-sensitive; e.g. ""
     * vs null gives true and "1" vs null gives false.
     */
    private static boolean isSameValue(String one, String two) {
        boolean equal = false;
        if(TextUtils.isEmpty(one) && TextUtils.isEmpty(two)) {
            equal = true;
        }
        else if(!TextUtils.isEmpty(one)) {
            equal = one.equals(two);
        }
        return equal;
    }

    public static enum Carrier {
        NONE (-1),
        ATT (1),
        GENERIC (2),
        VERIZON (1003);

        private int code;

        private Carrier(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the constants that returns null for an unknown code, e.g. 7.
         */
        public static Carrier fromCode(int code) {
            for(Carrier c : Carrier.values()) {
                if(c.getCode() == code) {
                    return c;
                }
            }
            return null;
        }
    }
}
