// Stand-in for the CleverTap analytics SDK exception
// (com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException), which can't be had
// here. Declared by CleverTapAPI.getInstance(); the stand-in needs no manifest meta-data, so it
// never throws it.
package com.clevertap.android.sdk.exceptions;

public class CleverTapMetaDataNotFoundException extends Exception {

    public CleverTapMetaDataNotFoundException(String message) {
        super(message);
    }
}
