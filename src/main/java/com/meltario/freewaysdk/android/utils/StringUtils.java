package com.meltario.freewaysdk.android.utils;

import android.content.Context;
import android.widget.Toast;

import com.core.framework.network.NetworkCallback.ApiError;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.base.BuildInfo;

import java.util.UUID;

/**
 * String helpers of the SDK. {@link #decode}, {@link #resolveString} and {@link #normalize}
 * hand back their argument unchanged.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String decode(String value) {
        return value;
    }

    public static String resolveString(String value) {
        return value;
    }

    public static String normalize(String value) {
        return value;
    }

    /** A new random user id, for a caller that supplied none. */
    public static String generateUserId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Shows a toast from a thread that has a Looper. A debug-only toast appears only in
     * development builds.
     */
    public static void showToast(Context context, String message, int duration, boolean debugOnly) {
        if (context != null && (BuildInfo.isDevelopmentBuild || !debugOnly)) {
            Toast.makeText(context, message, duration).show();
        }
    }

    /** Log text for a duration in milliseconds. */
    public static String formatElapsed(long millis) {
        return millis + " ms";
    }

    /**
     * Error code for a failed request: no network gives DEVICE_OFFLINE, a refused key (401 or
     * 403) DEVKEY_INVALID, 400 INVALID_ARGUMENT, a server failure (5xx) SERVER_UNAVAILABLE, and
     * anything else UNKNOWN.
     */
    public static ErrorCode toErrorCode(int httpStatus, ApiError error) {
        if (error == ApiError.NO_NETWORK) {
            return ErrorCode.DEVICE_OFFLINE;
        }
        if (httpStatus == 401 || httpStatus == 403) {
            return ErrorCode.DEVKEY_INVALID;
        }
        if (httpStatus == 400) {
            return ErrorCode.INVALID_ARGUMENT;
        }
        if (httpStatus >= 500 && httpStatus < 600) {
            return ErrorCode.SERVER_UNAVAILABLE;
        }
        return ErrorCode.UNKNOWN;
    }
}
