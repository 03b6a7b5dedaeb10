package com.meltario.vpn;

import com.core.lib.net.WebResponse;
import com.core.lib.util.Logger;
import com.meltario.vpn.api.ServerClient;
import com.meltario.vpn.base.VpnConfig;

/**
 * Remembers the last session state sent to the server, so only real changes make a request.
 */
class VpnSessionState {
	static private boolean sessionState;
	static private String TAG = "VPNSession";

	static public void setSessionState(boolean state) {
		if(sessionState != state){
			try {
				WebResponse response = ServerClient
						.setSessionState(state);
				if (response.statusCode == 200) {
					Logger.debug(TAG, "seSessionState Successful");
					// Recorded only after a successful request, so a failed one is sent again on a later call.
					sessionState = state;
				}
				else if (response.statusCode == 401){
					VpnConfig.postTokenExpired();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}	
	}
}
