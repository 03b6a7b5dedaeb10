// Stand-in for a social share SDK's activity-result router (its "callback manager"): the invite
// screen forwards the results of request code 64206 (0xFACE, that SDK's share dialog) to it. The
// SDK can't be had here and nothing in the app opens its dialog, so no pending share waits for a
// result: the router takes the result and reports that no share handled it.
package com.meltario.freeway.android;

import android.content.Intent;

public final class ActivityResultRouter {

    private static final ActivityResultRouter INSTANCE = new ActivityResultRouter();

    private ActivityResultRouter() {
    }

    public static ActivityResultRouter getInstance() {
        return INSTANCE;
    }

    /** Returns whether a pending share took the result; with no share SDK there is none. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
