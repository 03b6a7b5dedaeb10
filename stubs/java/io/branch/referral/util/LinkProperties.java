// Stand-in for the Branch SDK's link properties (io.branch.referral.util.LinkProperties), which
// can't be had here: the channel, feature, campaign and control parameters a link is built from.
package io.branch.referral.util;

import java.util.HashMap;
import java.util.Map;

public class LinkProperties {

    private String channel;
    private String feature;
    private String campaign;
    private final Map<String, String> controlParams = new HashMap<>();

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties setCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }

    public String getCampaign() {
        return campaign;
    }

    public Map<String, String> getControlParams() {
        return controlParams;
    }
}
