// Stand-in for the Branch referral and attribution SDK (io.branch.referral.Branch), which can't be
// had here. Nothing leaves the device. generateShortUrl builds a link from the link properties and
// the creator's identity. Opening the app through such a link (initSession with the link as the
// intent data, or an install referrer naming it) records referral credits for the link's creator
// in this stand-in's own store, a private SharedPreferences file. loadRewards, getCredits and
// redeemRewards answer from that store. Callbacks arrive on the main thread, as with the SDK.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class Branch {

    /** Host of the links this stand-in builds; only links on it count as Branch links. */
    static final String LINK_HOST = "branch.link.example";

    /** The stand-in's referral rule: credits given to a link's creator per open through the link. */
    private static final int CREDITS_PER_REFERRAL = 1;

    private static final String STORE = "branch_stand_in";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_LOADED_CREDITS = "loaded_credits";
    private static final String KEY_INSTALL_PARAMS = "install_params";
    private static final String KEY_INSTALL_CLICK_ID = "install_click_id";
    private static final String KEY_CREDITS = "credits_";
    private static final String KEY_LINK = "link_";
    private static final String KEY_ACTION = "action_";

    private static Branch instance;

    private final Context appContext;
    private final SharedPreferences store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Branch(Context appContext) {
        this.appContext = appContext;
        this.store = appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** Returns the one instance for the application that context belongs to. */
    public static synchronized Branch getAutoInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new Branch(appContext);
        }
        return instance;
    }

    public static Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    /** Null until getAutoInstance or getInstance(Context) has run. */
    public static synchronized Branch getInstance() {
        return instance;
    }

    /**
     * Starts a session. When data is a link of this stand-in (or, on the first session, the
     * install referrer named one), the link's creator is credited and the link's data become the
     * referring params; the first session's params are kept as the first referring params.
     */
    public boolean initSession(final BranchUniversalReferralInitListener callback, Uri data, Activity activity) {
        boolean firstSession = !store.contains(KEY_INSTALL_PARAMS);
        Uri link = isBranchLink(data) ? data : (firstSession ? installReferrerLink() : null);
        final JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", link != null);
            params.put("+is_first_session", firstSession);
            if (link != null) {
                for (String name : link.getQueryParameterNames()) {
                    params.put(name, link.getQueryParameter(name));
                }
                params.put("~referring_link", link.toString());
            }
        } catch (JSONException e) {
            // keys and values are plain strings and booleans
        }
        if (firstSession) {
            store.edit().putString(KEY_INSTALL_PARAMS, params.toString()).apply();
        }
        final BranchUniversalObject universalObject = link == null ? null : new BranchUniversalObject();
        final LinkProperties linkProperties = link == null ? null : linkPropertiesOf(params);
        if (link != null) {
            addCredits(params.optString("$identity_id"), CREDITS_PER_REFERRAL);
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(universalObject, linkProperties, null);
                }
            });
        }
        return true;
    }

    /** Identifies the user; the callback gets the first referring params. */
    public void setIdentity(String userId, final BranchReferralInitListener callback) {
        final BranchError error;
        if (TextUtils.isEmpty(userId)) {
            error = new BranchError("Trouble setting the user alias. Invalid identity.", BranchError.ERR_BRANCH_INVALID_REQUEST);
        } else {
            error = null;
            if (!userId.equals(store.getString(KEY_IDENTITY, null))) {
                store.edit().putString(KEY_IDENTITY, userId).putInt(KEY_LOADED_CREDITS, 0).apply();
            }
        }
        if (callback != null) {
            final JSONObject params = error == null ? getFirstReferringParams() : null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(params, error);
                }
            });
        }
    }

    /** Records that the current identity completed the named action (a count per action). */
    public void userCompletedAction(String action) {
        String key = KEY_ACTION + identityId() + "_" + action;
        store.edit().putInt(key, store.getInt(key, 0) + 1).apply();
    }

    /** Forgets the identity and the loaded credit count. */
    public void logout() {
        store.edit().remove(KEY_IDENTITY).putInt(KEY_LOADED_CREDITS, 0).apply();
    }

    /** The referring params of the first session ever, or an empty object before it. */
    public JSONObject getFirstReferringParams() {
        try {
            return new JSONObject(store.getString(KEY_INSTALL_PARAMS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Loads the current identity's credits; changed tells whether they differ from the last load. */
    public void loadRewards(final BranchReferralStateChangedListener callback) {
        int credits = store.getInt(KEY_CREDITS + identityId(), 0);
        final boolean changed = credits != store.getInt(KEY_LOADED_CREDITS, 0);
        store.edit().putInt(KEY_LOADED_CREDITS, credits).apply();
        postStateChanged(callback, changed, null);
    }

    /** The credit count of the last load or redemption. */
    public int getCredits() {
        return store.getInt(KEY_LOADED_CREDITS, 0);
    }

    /** Redeems up to count of the loaded credits; an error when none are available. */
    public void redeemRewards(int count, BranchReferralStateChangedListener callback) {
        int available = getCredits();
        int redeemed = Math.min(count, available);
        if (redeemed <= 0) {
            postStateChanged(callback, false, new BranchError("Trouble redeeming rewards. No credits available for redemption.", BranchError.ERR_BRANCH_REDEEM_REWARD));
            return;
        }
        String key = KEY_CREDITS + identityId();
        store.edit()
                .putInt(key, Math.max(0, store.getInt(key, 0) - redeemed))
                .putInt(KEY_LOADED_CREDITS, available - redeemed)
                .apply();
        postStateChanged(callback, true, null);
    }

    /**
     * Stand-in plumbing for BranchUniversalObject.generateShortUrl: the link carries the link
     * properties and the creator's identity id as query parameters, so opening it needs nothing
     * but the link. The same properties and creator give the same link.
     */
    public void generateShortUrl(LinkProperties linkProperties, final BranchLinkCreateListener callback) {
        Uri.Builder query = new Uri.Builder();
        appendIfSet(query, "~channel", linkProperties.getChannel());
        appendIfSet(query, "~feature", linkProperties.getFeature());
        appendIfSet(query, "~campaign", linkProperties.getCampaign());
        for (Map.Entry<String, String> entry : linkProperties.getControlParams().entrySet()) {
            appendIfSet(query, entry.getKey(), entry.getValue());
        }
        query.appendQueryParameter("$identity_id", identityId());
        String encodedQuery = query.build().getEncodedQuery();
        String clickId = Integer.toHexString(encodedQuery.hashCode());
        final String url = new Uri.Builder().scheme("https").authority(LINK_HOST).appendPath(clickId)
                .encodedQuery(encodedQuery).build().toString();
        store.edit().putString(KEY_LINK + clickId, url).apply();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLinkCreate(url, null);
                }
            });
        }
    }

    /** Keeps the link_click_id of a Play install referrer for the first session (InstallListener). */
    void recordInstallReferrer(String referrer) {
        Uri parsed = Uri.parse("?" + referrer);
        String clickId = parsed.getQueryParameter("link_click_id");
        if (!TextUtils.isEmpty(clickId)) {
            store.edit().putString(KEY_INSTALL_CLICK_ID, clickId).apply();
        }
    }

    private Uri installReferrerLink() {
        String clickId = store.getString(KEY_INSTALL_CLICK_ID, null);
        String url = clickId == null ? null : store.getString(KEY_LINK + clickId, null);
        return url == null ? null : Uri.parse(url);
    }

    private static boolean isBranchLink(Uri data) {
        return data != null && LINK_HOST.equalsIgnoreCase(data.getHost());
    }

    /** The identity set by setIdentity, or else a random id kept for this install. */
    private String identityId() {
        String identity = store.getString(KEY_IDENTITY, null);
        if (identity != null) {
            return identity;
        }
        String installId = store.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            store.edit().putString(KEY_INSTALL_ID, installId).apply();
        }
        return installId;
    }

    private void addCredits(String identityId, int credits) {
        if (!TextUtils.isEmpty(identityId)) {
            String key = KEY_CREDITS + identityId;
            store.edit().putInt(key, store.getInt(key, 0) + credits).apply();
        }
    }

    private static LinkProperties linkPropertiesOf(JSONObject params) {
        LinkProperties linkProperties = new LinkProperties()
                .setChannel(params.optString("~channel", null))
                .setFeature(params.optString("~feature", null))
                .setCampaign(params.optString("~campaign", null));
        for (java.util.Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("$")) {
                linkProperties.addControlParameter(key, params.optString(key));
            }
        }
        return linkProperties;
    }

    private static void appendIfSet(Uri.Builder builder, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(name, value);
        }
    }

    private void postStateChanged(final BranchReferralStateChangedListener callback, final boolean changed, final BranchError error) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStateChanged(changed, error);
                }
            });
        }
    }

    public interface BranchUniversalReferralInitListener {
        void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error);
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
