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
				}
				else if (response.statusCode == 401){
					VpnConfig.postTokenExpired();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Recorded even when the request was interrupted or answered with a code other than
			// 200 or 401, so the same state is not sent again.
			sessionState = state;
		}	
	}
}
