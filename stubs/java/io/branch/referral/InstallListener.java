// Stand-in for the Branch SDK's install-referrer receiver (io.branch.referral.InstallListener),
// which can't be had here. It hands the Play install referrer to the Branch stand-in, which keeps
// its link_click_id so that the first session is attributed to that link.
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        try {
            Branch.getAutoInstance(context).recordInstallReferrer(URLDecoder.decode(referrer, "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // UTF-8 is always supported; a malformed referrer carries no link
        }
    }
}
