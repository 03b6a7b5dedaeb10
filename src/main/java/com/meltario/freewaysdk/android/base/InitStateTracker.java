package com.meltario.freewaysdk.android.base;

import com.meltario.freewaysdk.android.ErrorCode;

/**
 * Process-wide initialization state of the SDK and the gate for each public action. The SDK
 * starts UNIITIALIZED. INITIALIZE (which also gates the settings that must be applied before
 * initialization) is allowed only while UNIITIALIZED, CLOSE in any other state, and every other
 * action only once the SDK is ready: INITIALIZED, START_SPONSORSHIP or STOP_SPONSORSHIP.
 */
public final class InitStateTracker {

    public enum InitState {
        UNIITIALIZED,
        INITIALIZING,
        INITIALIZED,
        START_SPONSORSHIP,
        STOP_SPONSORSHIP
    }

    public enum SdkAction {
        INITIALIZE,
        CLOSE,
        START_SPONSORSHIP,
        STOP_SPONSORSHIP,
        REGISTER,
        FORCE_ELIGIBLE,
        FORCE_ROAMING,
        SIMULATION
    }

    private static volatile InitState state = InitState.UNIITIALIZED;

    private InitStateTracker() {
    }

    /** NONE when the action is allowed in the current state, INVALID_STATE otherwise. */
    public static ErrorCode check(SdkAction action) {
        InitState current = state;
        boolean allowed;
        switch (action) {
            case INITIALIZE:
                allowed = current == InitState.UNIITIALIZED;
                break;
            case CLOSE:
                allowed = current != InitState.UNIITIALIZED;
                break;
            default:
                allowed = isReady(current);
                break;
        }
        return allowed ? ErrorCode.NONE : ErrorCode.INVALID_STATE;
    }

    public static void setState(InitState newState) {
        state = newState;
    }

    public static InitState getState() {
        return state;
    }

    public static boolean isReady() {
        return isReady(state);
    }

    private static boolean isReady(InitState current) {
        return current == InitState.INITIALIZED
                || current == InitState.START_SPONSORSHIP
                || current == InitState.STOP_SPONSORSHIP;
    }
}
