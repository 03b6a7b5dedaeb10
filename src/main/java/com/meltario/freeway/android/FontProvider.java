package com.meltario.freeway.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.client.framework.http.ProxyAddress;

/**
 * Static helpers for two concerns: the typefaces of the screens, and a few device and network
 * facts (OS version, operator codes, the system HTTP proxy).
 *
 * The app ships no font files, so every role gets a system typeface: the sans-serif family in
 * its light, regular, medium, bold and italic forms.
 */
public final class FontProvider {

    private static final Typeface SANS_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private static final Typeface SANS_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface SANS_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface SANS_BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    private static final Typeface SANS_ITALIC = Typeface.create("sans-serif", Typeface.ITALIC);

    // Weights
    public static Typeface LIGHT = SANS_LIGHT;
    public static Typeface REGULAR = SANS_REGULAR;
    public static Typeface MEDIUM = SANS_MEDIUM;
    public static Typeface SEMIBOLD = SANS_MEDIUM;
    public static Typeface BOLD = SANS_BOLD;
    public static Typeface ITALIC = SANS_ITALIC;

    // Roles
    public static Typeface TITLE = SANS_MEDIUM;
    public static Typeface BUTTON = SANS_MEDIUM;
    public static Typeface CATEGORY = SANS_LIGHT;
    public static Typeface USED = SANS_MEDIUM;
    public static Typeface SPONSORED = SANS_ITALIC;

    public static Typeface typeface = SANS_REGULAR;
    public static Typeface regularTypeface = SANS_REGULAR;
    public static Typeface bodyTypeface = SANS_REGULAR;
    public static Typeface textTypeface = SANS_REGULAR;
    public static Typeface bodyFont = SANS_REGULAR;
    public static Typeface captionFont = SANS_LIGHT;
    public static Typeface detailTypeface = SANS_LIGHT;
    public static Typeface categoryTypeface = SANS_LIGHT;
    public static Typeface mediumTypeface = SANS_MEDIUM;
    public static Typeface labelTypeface = SANS_MEDIUM;
    public static Typeface buttonTypeface = SANS_MEDIUM;
    public static Typeface titleTypeface = SANS_MEDIUM;
    public static Typeface highlightTypeface = SANS_MEDIUM;
    public static Typeface accentTypeface = SANS_MEDIUM;
    public static Typeface unitTypeface = SANS_MEDIUM;
    public static Typeface numberTypeface = SANS_BOLD;
    public static Typeface boldTypeface = SANS_BOLD;
    public static Typeface headerTypeface = SANS_BOLD;
    public static Typeface headerFont = SANS_BOLD;
    public static Typeface sponsorTypeface = SANS_ITALIC;

    private FontProvider() {
    }

    /** The Android version of the device, e.g. "14". */
    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    /** MCC and MNC of the SIM's operator; {-1, -1} when unknown. */
    public static int[] getOperatorMccMnc(Context context) {
        return split(telephony(context).getSimOperator());
    }

    /** MCC and MNC of the network the device is registered on; {-1, -1} when unknown. */
    public static int[] getNetworkMccMnc(Context context) {
        return split(telephony(context).getNetworkOperator());
    }

    /** Same as {@link #getNetworkMccMnc(Context)}: the codes of the serving network. */
    public static int[] getMccMnc(Context context) {
        return getNetworkMccMnc(context);
    }

    /** True when the system has an HTTP proxy configured (host and port). */
    public static boolean isProxyAvailable() {
        return getProxy() != null;
    }

    /** The system HTTP proxy (http.proxyHost / http.proxyPort), or null when none is set. */
    public static ProxyAddress getProxy() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            return null;
        }
        try {
            return new ProxyAddress(host, Integer.parseInt(port.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** "310170" gives {310, 170}; empty, short or non-numeric text gives -1 for the missing part. */
    private static int[] split(String operator) {
        int mcc = -1;
        int mnc = -1;
        if (!TextUtils.isEmpty(operator) && operator.length() > 3) {
            try {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            } catch (NumberFormatException e) {
                mcc = -1;
                mnc = -1;
            }
        }
        return new int[]{mcc, mnc};
    }
}
