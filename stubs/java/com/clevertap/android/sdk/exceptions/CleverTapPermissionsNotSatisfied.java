// Stand-in for the CleverTap analytics SDK exception
// (com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied), which can't be had
// here. Declared by CleverTapAPI.getInstance(); the stand-in sends nothing over the network and
// needs no permission, so it never throws it.
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {

    public CleverTapPermissionsNotSatisfied(String message) {
        super(message);
    }
}
