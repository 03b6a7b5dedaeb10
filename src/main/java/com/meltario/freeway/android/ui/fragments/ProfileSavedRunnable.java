package com.meltario.freeway.android.ui.fragments;

/**
 * Carries the metadata reply to UserInfoFragment on the UI thread; a null profile means the upload
 * failed.
 */
class ProfileSavedRunnable implements Runnable {
    final UserInfoFragment fragment;
    final String profile;

    ProfileSavedRunnable(UserInfoFragment fragment, String profile) {
        this.fragment = fragment;
        this.profile = profile;
    }

    @Override
    public void run() {
        this.fragment.onProfileSaved(this.profile);
    }
}
