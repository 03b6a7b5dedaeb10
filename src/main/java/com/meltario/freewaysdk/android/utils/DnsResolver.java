package com.meltario.freewaysdk.android.utils;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Blocking host name lookup. */
public final class DnsResolver {

    private DnsResolver() {
    }

    /**
     * The IP literal of host, or null when host is empty or cannot be resolved. An empty host is
     * not looked up, since that would answer with the loopback address.
     */
    public static String resolve(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            Logger.logError(e);
            return null;
        } catch (SecurityException e) {
            Logger.logError(e);
            return null;
        }
    }
}
