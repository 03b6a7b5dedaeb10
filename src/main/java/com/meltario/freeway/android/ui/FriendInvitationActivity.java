/*
 * Runs the friend-invite flow by swapping one fragment at a time into the content view. It starts
 * at the earn page when a user profile is stored, and at the user-info intro otherwise. showStage
 * builds the stage's fragment and commits it at once while resumed, or stores it with its
 * back-stack choice until onPostResume; the all-set share stage first empties the back stack. Back
 * pops one stage or finishes the activity, and OK results with request code 64206 go to
 * ActivityResultRouter.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.meltario.freeway.android.ActivityResultRouter;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.ui.fragments.FriendInviteEarnFragment;
import com.meltario.freeway.android.ui.fragments.FriendInviteNewUserFragment;
import com.meltario.freeway.android.ui.fragments.FriendInviteShareFragment;
import com.meltario.freeway.android.ui.fragments.UserInfoFragment;
import com.meltario.freeway.android.util.ReferralModels;

/**
 * Activity responsible to flip between the various fragments used as a part of friend invite flow.
 */
public class FriendInvitationActivity extends BaseActivity {
    /**
     * Fragment for the most recent showStage call; a pending stage commits this fragment.
     */
    private Fragment currentFragment;
    private ReferralModels.ScreenPage pendingStage;
    /**
     * Starts true so the first showStage from onCreate commits straight away; onPause clears it
     * and onPostResume sets it again.
     */
    private boolean isResumed = true;
    private boolean pendingAddToBackStack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userInfo = preferences.getString(AppSettings.ConfigKey.USER_PROFILE, true);
        if (!(TextUtils.isEmpty(userInfo))) {
            showStage(ReferralModels.ScreenPage.EARN_PAGE, false);
        } else {
            showStage(ReferralModels.ScreenPage.USER_INFO_INTRO, false);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Pending work is committed here, once transactions are allowed again. Only the last stage
        // requested while paused is shown, since each showStage overwrites both currentFragment
        // and pendingStage.
        isResumed = true;
        if (pendingStage != null && currentFragment != null) {
            if (isAllSetStage(pendingStage)) {
                checkBuildExpiry();
            }
            replaceFragment(currentFragment, pendingAddToBackStack, pendingStage.toString());
        }

        pendingStage = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    public void showStage(ReferralModels.ScreenPage stage, boolean addToBackStack) {
        createFragmentForStage(stage);

        // Committing after the state is saved throws an IllegalStateException, so while paused the
        // stage is only recorded.
        if (!isResumed) {
            pendingStage = stage;
            pendingAddToBackStack = addToBackStack;
        } else {
            if (isAllSetStage(stage)) {
                checkBuildExpiry();
            }
            replaceFragment(currentFragment, addToBackStack, stage.toString());
        }
    }

    private boolean isAllSetStage(ReferralModels.ScreenPage stage) {
        return stage == ReferralModels.ScreenPage.ALL_SET_SHARE_PAGE;
    }

    private void createFragmentForStage(ReferralModels.ScreenPage stage) {
        // A stage not listed here leaves currentFragment unchanged. The keep-sharing stage reuses
        // the share fragment with key_keep_sharing set to true.
        switch (stage) {
            case USER_INFO_INTRO:
                currentFragment = new FriendInviteNewUserFragment();
                break;
            case USER_INFO:
                currentFragment = new UserInfoFragment();
                break;
            case EARN_PAGE:
                currentFragment = new FriendInviteEarnFragment();
                break;
            case ALL_SET_SHARE_PAGE:
                currentFragment = new FriendInviteShareFragment();
                break;
            case KEEP_SHARING_SHARE_PAGE:
                currentFragment = new FriendInviteShareFragment();
                Bundle args = new Bundle();
                args.putBoolean("key_keep_sharing", true);
                currentFragment.setArguments(args);
                break;
        }
    }

    private void checkBuildExpiry() {
        // Pops synchronously until the back stack is empty, so the next replace starts from a
        // clean stack.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, String backStackTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        // The stage's name serves as the back-stack tag, used only when addToBackStack is true.
        if (addToBackStack)
            transaction.addToBackStack(backStackTag);
        transaction.commit();

    }

    @Override
    public void onBackPressed() {
        // If there are no fragments in the back stack, finish the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results with code 64206 are routed; all others stop at the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 64206:
                    ActivityResultRouter.getInstance().onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
