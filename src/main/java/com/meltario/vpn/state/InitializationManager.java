package com.meltario.vpn.state;

import com.core.lib.util.Logger;

/**
 * This class defines a state manager used by the VPN library to orchestrate the initialization state of the library
 * based on the method the client application calls.
 *
 */
public class InitializationManager {
    public static enum InitState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        UNINITIALIZING;
    }

    public static enum InitRequest {
        INIT,
        CLOSE,
        UID_MAP,
        FORCE_ELIGIBLE,
        USE_SQUID,
        STATS_COLLECTOR,
        STATS_UPLOADER,
        PER_APP_META_DATA_ACTIVE,
        API_ENDPOINT,
        ADD_PACKET_LENGTH,
        DATAFLEX_APP_STATUS,
        SET_AUTH_TOKEN_HANDLER,
        REMOVE_AUTH_TOKEN_HANDLER,
        LOG_LEVEL,
        ROAMING_ALLOWED,
        SHOULD_COLLECT_NON_SPONSORED_STATS,
        VPN_SERVER_IP,
        VPN_SERVER_PORT,
        VPN_SERVER_SECRET,
        LOLLIPOP_OS;
    }

    /**
     * Starts UNINITIALIZED, so until setState is called only the INIT group and the always-allowed
     * group pass validateRequest.
     */
    private static InitState state = InitState.UNINITIALIZED;

    /**
     * Sets the current initialization state of the library.
     * @param newState The new InitState state the library should assume.
     */
    public static void setState(InitState newState) {
        // Any state may follow any other; no transition is checked here.
        state = newState;
    }

    /**
     * Determines whether or not a given request to the VPN library is valid, based on the current library initialization
     * state.
     * @param request The request received from the client.
     * @return NONE if the library should process the request, INVALID_STATE otherwise.
     */
    public static ResultCode validateRequest(InitRequest request) {
        Logger.log("InitializationStateManager", "Request State = " + request);
        Logger.log("InitializationStateManager", "Current Initialization State = " + state);

        // Every InitRequest constant must appear in one case below, or this method returns null
        // for it.
        ResultCode result = null;

        switch(request) {
            case INIT:
            case ADD_PACKET_LENGTH:
            case API_ENDPOINT:
            case DATAFLEX_APP_STATUS:
            case LOLLIPOP_OS: {
                // These operations can only be performed when the VPN library has not been initialized by the client application.
                result = state == InitState.UNINITIALIZED ? ResultCode.NONE : ResultCode.INVALID_STATE;
                break;
            }
            // These requests are accepted in every initialization state, including INITIALIZING
            // and UNINITIALIZING.
            case UID_MAP:
            case VPN_SERVER_IP:
            case VPN_SERVER_PORT:
            case VPN_SERVER_SECRET:
            case PER_APP_META_DATA_ACTIVE:
            case SET_AUTH_TOKEN_HANDLER:
            case REMOVE_AUTH_TOKEN_HANDLER:
            case LOG_LEVEL:
            case ROAMING_ALLOWED:
            case SHOULD_COLLECT_NON_SPONSORED_STATS: {
                result = ResultCode.NONE;
                break;
            }
            // INITIALIZING and UNINITIALIZING reject this group and the INIT group alike.
            case CLOSE:
            case FORCE_ELIGIBLE:
            case USE_SQUID:
            case STATS_COLLECTOR:
            case STATS_UPLOADER: {
                // These operations can only be performed once the VPN library has been initialized by the client application.
                result = state == InitState.INITIALIZED ? ResultCode.NONE : ResultCode.INVALID_STATE;
                break;
            }
        }

        return result;
    }
}
