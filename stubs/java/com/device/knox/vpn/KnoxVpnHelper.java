// Stand-in for the Samsung Knox VPN helper (com.device.knox.vpn.KnoxVpnHelper), which can't be
// had here. It stores the enabled flag and does nothing else.
package com.device.knox.vpn;

import android.content.Context;

public class KnoxVpnHelper {

    private boolean enabled;

    public KnoxVpnHelper(Context context) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
