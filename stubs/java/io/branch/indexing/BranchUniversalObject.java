// Stand-in for the Branch SDK's content object (io.branch.indexing.BranchUniversalObject), which
// can't be had here. It asks the Branch stand-in for a link built from the link properties.
package io.branch.indexing;

import android.content.Context;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    public void generateShortUrl(Context context, LinkProperties linkProperties, Branch.BranchLinkCreateListener callback) {
        Branch.getAutoInstance(context).generateShortUrl(linkProperties, callback);
    }
}
