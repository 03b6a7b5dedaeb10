/*
 * Lets the user share an invite link through one of a grid of apps. On start it requests a link
 * tagged with its own package, and that reply only fills the link text. Tapping a tile requests a
 * link tagged with the tile's package, and that reply launches an intent shaped for the app and
 * logs a share event. Replies from both link services meet in onShareResult. The grid holds
 * configured packages, the default SMS app, two mail clients and a "more ways" tile, keeps only
 * installed, enabled apps, and is rebuilt on resume after each pause.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.ClientConfig;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.UrlShortener;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.adapters.ShareOptionsAdapter;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.customviews.ExpandableGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements both reply interfaces so a link reply is handled the same way whichever service
 * produced it.
 */
public class FriendInviteShareFragment extends ConfigFragment implements UrlShortener.ShortUrlListener, BranchCreditManager.CreditEventListener {

    ExpandableGridView gridView;
    String referralLink;
    TextView linkText;
    private ImageButton backButton;
    private TextView titleText;
    private TextView allSetText;
    private TextView shareDescText;
    private TextView shareWithText;
    private TextView copyLinkText;
    private View rootView;
    private ScrollView scrollView;
    private RelativeLayout linkIconContainer;
    private UrlShortener referralManager;
    private BranchCreditManager sharePresenter;
    /**
     * True from a pause until the next grid build with a non-empty package list.
     */
    private boolean needsRefresh;
    private ClientConfig remoteConfig;
    private String appPackageName;
    /**
     * Shared by the back button and the copy-link container; it tells them apart by view id.
     */
    private View.OnClickListener buttonClickListener = new ShareButtonClickListener(this);

    private AdapterView.OnItemClickListener itemClickListener = new ShareTargetClickListener(this);

    /**
     * Package names the grid is built from, in display order, filled by loadShareTargets.
     */
    private List<String> shareTargetPackages;
    private ProgressBar progressBar;

    /**
     * Matched case-insensitively against the reply code in startShareIntent to choose the intent
     * shape; any package not matched there goes to the system chooser.
     */
    public static String whatsappPackage = "com.whatsapp";
    public static String facebookPackage = "com.facebook.katana";
    public static String bbmPackage = "com.bbm";
    public static String gmailPackage = "com.google.android.gm";
    public static String emailPackage = "com.android.email";
    public static String twitterPackage = "com.twitter.android";
    /**
     * Overwritten by loadShareTargets with the device's default SMS app. While it is empty, the
     * SMS branch in startShareIntent can only match an empty code.
     */
    public static String defaultSmsPackage = "";
    /**
     * Not an installed app: it marks the tile that opens the system chooser.
     */
    public static String moreWaysPackage = "com.others.moreways.android";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here, before any view exists, because onStart and the click listeners call into
        // these services.
        sharePresenter = ServiceLocator.get(BranchCreditManager.class);
        remoteConfig = ServiceLocator.get(ClientConfig.class);
        referralManager = ServiceLocator.get(UrlShortener.class);

        // Both listeners are cleared again in onDestroy().
        sharePresenter.setListener(this);

        referralManager.setListener(this);
        appPackageName = getActivity().getApplicationContext().getPackageName();
        // Holds the application name from Utils.getApplicationName. It is sent as the URL argument
        // for the own-package request in onStart() and for the more-ways tile.
        referralLink = Utils.getApplicationName(getActivity(), appPackageName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sharePresenter.clearListener();
        referralManager.clearListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied to the
        // root.
        rootView = inflater.inflate(R.layout.fragment_friend_invite_share, null);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first: applyTypefaces, the title and showShareTargets all use the fields that
        // bindViews sets.
        bindViews();
        applyTypefaces();

        // The configured set may be null or empty. loadShareTargets still adds the defaults and
        // the more-ways entry.
        loadShareTargets(remoteConfig.getStringSet(ClientConfig.ConfigKey.appPackagesForInvite));
        titleText.setText(Utils.getStringResource(R.string.back));
        showShareTargets();
    }

    private void showShareTargets() {
        if (shareTargetPackages != null && shareTargetPackages.size() > 0) {
            // A fresh adapter on each build, so tiles for apps that were removed or disabled in
            // the meantime drop out.
            final ArrayList<ShareTarget> shareTargets = buildShareTargets(shareTargetPackages);
            gridView.setAdapter(new ShareOptionsAdapter(shareTargets, getActivity()));
            gridView.setExpanded(true);
            // The grid is expanded to full height inside the scroll view, and its move events are
            // consumed, so only the outer view scrolls.
            gridView.setOnTouchListener(new GridScrollTouchListener(this));
            gridView.setOnItemClickListener(itemClickListener);
            // Cleared only when the grid was actually rebuilt, so onResume() keeps retrying otherwise.
            needsRefresh = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for the link tagged with this app's own package, which onShareResult shows in the
        // link text. It shows the progress bar bound in onViewCreated, which runs before onStart
        // in the fragment lifecycle.
        shareReferral(appPackageName, referralLink);
        updateShareMessage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes onResume() rebuild the grid, which re-reads which apps are installed and enabled.
        needsRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            showShareTargets();
        }
    }

    /**
     * Shows the progress bar and requests a link tagged with packageName. The tag comes back as
     * the reply's response code and decides what onShareResult does. The reward manager is used
     * only outside a parallel space with rewards enabled (the setting counts as true when unset).
     * Otherwise the URL shortener is used, with a different channel. Both get the configured
     * message id.
     */
    void shareReferral(String packageName, String referralUrl) {
        progressBar.setVisibility(View.VISIBLE);

        if (!Utils.isRunningInParallelSpace() && config.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true)) {
            sharePresenter.generateLink(packageName, referralUrl, ReferralModels.ShareChannel.sharing, remoteConfig.getString(ClientConfig.ConfigKey.referralMsgId));
        } else {
            referralManager.shortenInviteUrl(packageName, referralUrl, ReferralModels.ShareChannel.freeway_referral, remoteConfig.getString(ClientConfig.ConfigKey.referralMsgId));
        }
    }

    private void updateShareMessage() {
        Bundle arguments = getArguments();
        // With no arguments the flag stays false and the reward text is shown. With arguments but
        // no key it is true, which selects the keep-sharing text.
        boolean keepSharingSelected = false;
        if (arguments != null) {
            keepSharingSelected = arguments.getBoolean("key_keep_sharing", true);
        }
        titleText.setText(Utils.getStringResource(R.string.back));

        if (keepSharingSelected) {
            allSetText.setText(Utils.getStringResource(R.string.keep_sharing_text));
            shareDescText.setText(R.string.share_this_link_short_text);
        } else {
            if (!Utils.isRunningInParallelSpace() && config.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true)) {
                // For example, with referringCredits "50" and referredCredits "100", the format
                // arguments become "50" + space + mb and "100" + mb. The second has no space.
                String rewardReferringCredits = remoteConfig.getString(ClientConfig.ConfigKey.referringCredits) + Utils.getStringResource(R.string.space) + Utils.getStringResource(R.string.mb);
                String rewardReferredCredits = remoteConfig.getString(ClientConfig.ConfigKey.referredCredits) + Utils.getStringResource(R.string.mb);
                String shareDescription = String.format(Utils.getStringResource(R.string.share_this_link_desc_text), rewardReferringCredits, rewardReferredCredits);
                shareDescText.setText(shareDescription);
            } else {
                shareDescText.setText(R.string.share_this_link_short_text);
            }
            allSetText.setText(Utils.getStringResource(R.string.you_are_all_set_text));
        }
    }

    private void bindViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);

        backButton = (ImageButton) rootView.findViewById(R.id.back_btn);
        titleText = (TextView) rootView.findViewById(R.id.offer_reward_txt);
        gridView = (ExpandableGridView) rootView.findViewById(R.id.gridview);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        allSetText = (TextView) rootView.findViewById(R.id.you_are_all_set_tv);
        shareDescText = (TextView) rootView.findViewById(R.id.share_this_link_desc_tv);
        shareWithText = (TextView) rootView.findViewById(R.id.share_with_tv);
        copyLinkText = (TextView) rootView.findViewById(R.id.copy_link_tv);
        linkText = (TextView) rootView.findViewById(R.id.link_text);
        linkIconContainer = (RelativeLayout) rootView.findViewById(R.id.link_icon_container);
        backButton.setOnClickListener(buttonClickListener);
        linkIconContainer.setOnClickListener(buttonClickListener);
    }

    private void applyTypefaces() {
        titleText.setTypeface(FontProvider.textTypeface);
        allSetText.setTypeface(FontProvider.accentTypeface);
        shareDescText.setTypeface(FontProvider.textTypeface);
        shareWithText.setTypeface(FontProvider.accentTypeface);
        copyLinkText.setTypeface(FontProvider.accentTypeface);
        linkText.setTypeface(FontProvider.textTypeface);
    }

    /**
     * Order is the configured set's iteration order, then the default SMS app, Gmail and the stock
     * email app, each added only if it is absent, then the more-ways entry last. Example: config
     * {whatsapp} with a default SMS app gives [whatsapp, sms, gmail, email, more-ways].
     */
    private void loadShareTargets(Set<String> shareAppPackages) {
        shareTargetPackages = new ArrayList<>();
        if (shareAppPackages != null && shareAppPackages.size() > 0) {
            shareTargetPackages.addAll(shareAppPackages);
        }

        String defaultMessagingPackage = getDefaultSmsPackage();
        if (!TextUtils.isEmpty(defaultMessagingPackage)) {
            if (!shareTargetPackages.contains(defaultMessagingPackage)) {
                shareTargetPackages.add(defaultMessagingPackage);
            }
            // Kept statically so that startShareIntent can recognise the reply for the SMS tile.
            defaultSmsPackage = defaultMessagingPackage;
        }

        if (!TextUtils.isEmpty(gmailPackage) && !shareTargetPackages.contains(gmailPackage)) {
            shareTargetPackages.add(gmailPackage);
        }

        if (!TextUtils.isEmpty(emailPackage) && !shareTargetPackages.contains(emailPackage)) {
            shareTargetPackages.add(emailPackage);
        }
        shareTargetPackages.add(moreWaysPackage);
    }

    /**
     * Turns package names into tiles in list order, trimming each name and skipping empty ones.
     * The more-ways entry gets a fixed label and icon. Any other package becomes a tile only if
     * PackageManager finds it installed and enabled, and it uses the app's own label and icon. A
     * missing package is logged and skipped, so five listed names with one not installed give four
     * tiles.
     */
    private ArrayList<ShareTarget> buildShareTargets(List<String> shareAppPackages) {
        ArrayList<ShareTarget> shareTargetList = new ArrayList<>();


        PackageManager packMan = getActivity().getPackageManager();

        for (int i = 0; i < shareAppPackages.size(); i++) {
            String appPackageName = shareAppPackages.get(i);
            if (TextUtils.isEmpty(appPackageName)) {
                continue;
            }

            appPackageName = appPackageName.trim();

            // Placeholder entry for the 'more ways to share' button
            if (moreWaysPackage.equalsIgnoreCase(appPackageName)) {
                ShareTarget shareTarget = new ShareTarget();
                shareTarget.setPackageName(appPackageName);
                shareTarget.setLabel(Utils.getStringResource(R.string.more_ways_to_share_text));
                shareTarget.setIcon(getActivity().getResources().getDrawable(R.drawable.more_button));
                shareTargetList.add(shareTarget);

            } else {
                if (packMan != null) {
                    try {
                        ApplicationInfo appInfo = packMan.getApplicationInfo(appPackageName, 0);
                        if (appInfo != null && appInfo.enabled) {
                            String appName = appInfo.loadLabel(packMan).toString();
                            ShareTarget shareTarget = new ShareTarget();
                            shareTarget.setPackageName(appPackageName);
                            shareTarget.setLabel(appName);
                            shareTarget.setIcon(packMan.getApplicationIcon(appPackageName));
                            shareTargetList.add(shareTarget);
                        }
                    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                        nameNotFoundException.printStackTrace();
                    }
                }
            }

        }
        return shareTargetList;
    }

    /**
     * Handles every link reply. responseCode is the package the link was requested for. It hides
     * the progress bar shown by shareReferral. The own package only fills the link text. Any other
     * package launches its share intent and logs payload as the "via" value.
     */
    final void onShareResult(String responseCode, String payload, String referralUrl) {
        progressBar.setVisibility(View.GONE);

        // The own package marks the request from onStart(): show the link, and launch and log nothing.
        if (responseCode.equalsIgnoreCase(getActivity().getPackageName())) {
            linkText.setText(referralUrl);
        } else {
            String packageName = responseCode;
            String targetReferralUrl = referralUrl;
            startShareIntent(packageName, targetReferralUrl);

            trackReferralLink(payload);
        }
    }

    @Override
    public void onCreditEvent(String responseCode, String payload, String referralUrl) {
        // Calls onShareResult directly. Unlike onShortened, it does not post to the UI thread.
        onShareResult(responseCode, payload, referralUrl);
    }


    @Override
    public void onShortened(final String responseCode, final String payload, final String referralUrl) {
        // Posts to the current activity's UI thread before onShareResult touches any views. The
        // runnable passes the three values on in this same order.
        SponsoredDataApplication.currentActivity.runOnUiThread(new ShareResultRunnable(this, responseCode, payload, referralUrl));
    }

    /**
     * Logs a share event with the given value under the "via" key. It gets the reply payload from
     * onShareResult, and the app label when the link is copied.
     */
    void trackReferralLink(String packageName) {

        EventTracker eventsTracker = ServiceLocator.get(EventTracker.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(EventTracker.EventKey.via.toString(), packageName);
        eventsTracker.track(EventTracker.EventType.SHARE_REFERAL_LINK, params);
    }


    /**
     * Shapes the intent by package. WhatsApp and BBM get a plain send with the configured message
     * and link. Gmail and the stock email app get a compose screen with subject and body. Facebook
     * gets its share handler, Twitter a tweet URL, and the SMS app an smsto view. Anything else,
     * including more-ways, gets the system chooser. A null package does nothing.
     */
    private void startShareIntent(String packageName, String appShortUrl) {
        if (packageName != null) {
            Intent sendIntent;
            String otherShareMessage = remoteConfig.getString(ClientConfig.ConfigKey.referralOtherMessage);
            if (packageName.equalsIgnoreCase(whatsappPackage)) {
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, otherShareMessage + "\n" + appShortUrl);
                sendIntent.setType("text/plain");
                sendIntent.setPackage(whatsappPackage);
                launchIntent(sendIntent);

            } else if (packageName.equalsIgnoreCase(gmailPackage)) {
                // The email body template gets the referred credits plus the mb suffix, so "100"
                // becomes "100" followed by the mb string.
                String creditsReward = remoteConfig.getString(ClientConfig.ConfigKey.referredCredits);
                String rewardCredits = creditsReward + Utils.getStringResource(R.string.mb);
                String gmailMessage = String.format(remoteConfig.getString(ClientConfig.ConfigKey.referralEmailBody), rewardCredits);
                sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, remoteConfig.getString(ClientConfig.ConfigKey.referralEmailSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, gmailMessage + "\n" + appShortUrl);
                sendIntent.setPackage(gmailPackage);
                sendIntent.setClassName(gmailPackage, "com.google.android.gm.ComposeActivityGmail");
                launchIntent(sendIntent);

            } else if (packageName.equalsIgnoreCase(emailPackage)) {
                String creditsReward = remoteConfig.getString(ClientConfig.ConfigKey.referredCredits);
                String rewardCredits = creditsReward + Utils.getStringResource(R.string.mb);
                String emailMessage = String.format(remoteConfig.getString(ClientConfig.ConfigKey.referralEmailBody), rewardCredits);
                sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, remoteConfig.getString(ClientConfig.ConfigKey.referralEmailSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailMessage + "\n" + appShortUrl);
                sendIntent.setPackage(emailPackage);
                // The compose activity class differs on devices before KitKat and from KitKat on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    sendIntent.setClassName(emailPackage, "com.android.email.activity.MessageCompose");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    sendIntent.setClassName(emailPackage, "com.android.email.activity.ComposeActivityEmail");
                }
                launchIntent(sendIntent);

            } else if (packageName.equalsIgnoreCase(facebookPackage)) {
                try {
                    Intent fbIntent = new Intent();
                    fbIntent.setClassName(facebookPackage, "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                    fbIntent.setAction(Intent.ACTION_SEND);
                    fbIntent.setType("text/plain");
                    fbIntent.putExtra(Intent.EXTRA_TEXT, appShortUrl);
                    launchIntent(fbIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fall back to the web sharer
                    String browserIntentUrl = "https://www.facebook.com/sharer/sharer.php?u=" + appShortUrl;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserIntentUrl));
                    launchIntent(browserIntent);
                }

            } else if (packageName.equalsIgnoreCase(twitterPackage)) {
                // This URL is kept only if encoding throws. Otherwise it is replaced by the tweet
                // URL with the message and link URL-encoded.
                String twitterShareUrl = remoteConfig.getFallbackShareUrl();

                try {
                    twitterShareUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", URLEncoder.encode(otherShareMessage, "UTF-8"), URLEncoder.encode(appShortUrl, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterShareUrl));
                PackageManager pm = getActivity().getPackageManager();
                // A resolver whose lowercased package starts with the Twitter package pins the
                // intent, so the app opens rather than a browser. With several matches the last
                // one wins. With none the intent stays unpinned.
                List<ResolveInfo> twitApps = pm.queryIntentActivities(twitterIntent, 0);
                for (ResolveInfo resolveInfo : twitApps) {
                    if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith(twitterPackage)) {
                        twitterIntent.setPackage(resolveInfo.activityInfo.packageName);
                    }
                }
                launchIntent(twitterIntent);


            } else if (packageName.equalsIgnoreCase(bbmPackage)) {
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, otherShareMessage + "\n" + appShortUrl);
                sendIntent.setType("text/plain");
                sendIntent.setPackage(bbmPackage);
                launchIntent(sendIntent);

            } else if (packageName.equalsIgnoreCase(defaultSmsPackage)) {
                sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.setData(Uri.parse("smsto:"));
                sendIntent.putExtra("sms_body", otherShareMessage + "\n" + appShortUrl);
                launchIntent(sendIntent);
            } else {
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, otherShareMessage + "\n" + appShortUrl);
                sendIntent.setType("text/plain");
                // Calls startActivity directly rather than launchIntent, so this path has no
                // resolve check and no toast.
                startActivity(Intent.createChooser(sendIntent, Utils.getStringResource(R.string.more_ways_to_share_text)));
            }
        }
    }

    /**
     * Before KitKat it returns null, and loadShareTargets then adds no SMS package.
     */
    private String getDefaultSmsPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Kitkat
            String defaultMsgAppPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
            return defaultMsgAppPackage;
        }
        return null;
    }

    /**
     * Checks that some activity resolves the intent before starting it. An unresolvable intent and
     * any exception from startActivity both show the same can't-launch toast.
     */
    private void launchIntent(Intent intent) {
        PackageManager packageManager = getActivity().getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.showToast(Utils.getStringResource(R.string.can_not_launch), Toast.LENGTH_SHORT, false);
            } catch (Exception ex) {
                Utils.showToast(Utils.getStringResource(R.string.can_not_launch), Toast.LENGTH_SHORT, false);
            }
        } else {
            Utils.showToast(Utils.getStringResource(R.string.can_not_launch), Toast.LENGTH_SHORT, false);
        }
    }

    /**
     * One grid tile. label and packageName are package-private, default to empty strings, and are
     * read directly by ShareTargetClickListener.
     */
    public static class ShareTarget {
        String label = "";
        private Drawable icon;
        String packageName = "";

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

}
