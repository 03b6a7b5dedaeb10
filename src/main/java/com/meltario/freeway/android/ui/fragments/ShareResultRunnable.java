/*
 * Carries one shortener reply onto the UI thread and hands its three values to onShareResult in
 * order. The second and third values are the reply payload and URL, as onShortened passes them.
 */
package com.meltario.freeway.android.ui.fragments;

class ShareResultRunnable implements Runnable {

    private final FriendInviteShareFragment fragment;

    private final String packageName;

    private final String link;

    private final String message;

    ShareResultRunnable(FriendInviteShareFragment fragment, String packageName, String link, String message) {

        this.fragment = fragment;
        this.packageName = packageName;
        this.link = link;
        this.message = message;
    }

    @Override
    public void run() {
        fragment.onShareResult(packageName, link, message);
    }

}
