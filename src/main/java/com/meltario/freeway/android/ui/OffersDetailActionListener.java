/*
 * Dispatches clicks on the offer detail screen by view id: claim or launch, favourite toggle,
 * share, terms page and description expander. Each branch reads and writes state on the shared
 * OffersAndRewardDetailActivity. The claim, favourite and share branches need a loaded campaign
 * and just finish the activity when it is null. Ids that match no branch do nothing.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FavoriteManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.smb.apps.AppUtils;

class OffersDetailActionListener implements View.OnClickListener
{
  final OffersAndRewardDetailActivity activity;

  OffersDetailActionListener(OffersAndRewardDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    if(id == R.id.claimAndInstall)
    {
      if(activity.campaign != null)
      {
        // Reward campaigns choose by the button text, compared ignoring case. While it reads the
        // install string, the reward is claimed; otherwise the app is launched. The button is
        // disabled first, and only the launch path re-enables it within this method.
        if(activity.campaign.isRewardCampaign())
        {
            AppUtils.setViewEnabled(activity.claimAndInstallButton, false);
            // claim offer

            if (activity.claimAndInstallButton.getText().toString().equalsIgnoreCase(activity
                    .getString(R.string.install_text)))
            {
              activity.claimReward();
            }
            else
            {
              // Records the launch on the activity before AppUtils opens or installs the package,
              // passing the campaign id as text and the stored user id.
              activity.launchInstalledApp(activity.campaign.getContent().getPackageName(), activity.campaign.getCampaignId(), activity.campaign.getContentId());
              AppUtils.launchOrInstall(activity.campaign.getContent().getPackageName(), activity.getApplicationContext(), true, String.valueOf(activity.campaign.getCampaignId()), activity.preferences.getString(AppSettings
                  .ConfigKey.APP_USER_ID, true));
              AppUtils.setViewEnabled(activity.claimAndInstallButton, true);
            }
        }
        else
        {
          // Unclaimed non-reward campaigns are claimed through offerManager for the current tab,
          // and the button is left enabled on this path.
          if(!activity.campaign.isClaimed())
          {
            activity.offerManager.claimOffer(activity.offerTab, activity.campaign.getCampaignId());
          }
          else
          {
            // Already-claimed campaigns take the same launch-or-install sequence as rewards, with
            // the button disabled while it runs.
            AppUtils.setViewEnabled(activity.claimAndInstallButton, false);
            activity.launchInstalledApp(activity.campaign.getContent().getPackageName(), activity.campaign.getCampaignId(), activity.campaign.getContentId());
            AppUtils.launchOrInstall(activity.campaign.getContent().getPackageName(), activity.getApplicationContext
                (), true, String.valueOf(activity.campaign.getCampaignId()), activity
                .preferences.getString(AppSettings.ConfigKey.APP_USER_ID, true));
            AppUtils.setViewEnabled(activity.claimAndInstallButton, true);
          }

        }
      }
      else
      {
        activity.finish();
      }
    }
    else if(id == R.id.fav_btn)
    {
      if(activity.campaign != null)
      {
        // Shows progress dialog 524, titled with the app name, before the favourite toggles.
        activity.errorHandler.showProgress(activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.dialog_laucher_activity_loading_message), 524);
        FavoriteManager.getInstance().toggleFavorite(activity.campaign.getContent().getContentId());
        // the application details is associated to other campaigns too
        FavoriteManager.getInstance().toggleFavorites(activity.campaignManager.getSimilarApps(activity.campaign.getContent()), false);
      }
      else
      {
        activity.finish();
      }
    }
    else if(id == R.id.share_btn)
    {
      if(activity.campaign != null)
      {
        Campaign app = activity.campaign;
        Content appDetails = app.getContent();

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String appName = null;
        // Content may be null, in which case appName stays null and String.format renders it as
        // the text "null".
        if(null != appDetails)
        {
          appName = appDetails.getName();
        }
        String shareText = String.format(Utils.getStringResource(R.string.share_text_message), appName);
        // The subject is the app label followed by the formatted subject string for the app name.
        String shareSubject = Utils.getAppLabel(activity) + String.format(Utils.getStringResource(R.string.share_email_subject_text), appName);

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        // An implicit ACTION_SEND with a plain text type lets the system offer the apps that
        // accept shared text.
        sharingIntent.setType("text/plain");
        activity.startActivity(sharingIntent);
      }
      else
      {
        activity.finish();
      }
    }
    else if (id == R.id.subject_to_carrier_policy_tv)
    {
      Intent webViewIntent = new Intent(activity, WebViewActivity.class);
      String url="https://portal.example/<language_code>/rewards_tos";
      // The <language_code> placeholder is replaced with the stored active locale before the
      // address is passed to WebViewActivity.
      webViewIntent.putExtra("com.meltario.freeway.android.extra.url", url.replace("<language_code>", activity.preferences.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true)));
      webViewIntent.putExtra("com.meltario.freeway.android.extra.type", Utils.getStringResource(R.string.subject_to_carrier_policy_text));
      activity.startActivity(webViewIntent);
    }
    else if (id == R.id.arrow_container)
    {

      // isVisible being true means the description is currently hidden. Clicking then shows it
      // with the down arrow, and clicking again hides it with the other arrow.
      if(activity.isVisible)
      {
        activity.isVisible = false;

        Drawable the_image = activity.getResources().getDrawable(R.drawable.orange_triangle_down);
        activity.orangeImage.setImageDrawable(the_image);
        activity.descriptionDetailTextNew.setVisibility(View.VISIBLE);
      }
      else
      {
        activity.isVisible = true;

        Drawable the_image = activity.getResources().getDrawable(R.drawable.orange_triangle);
        activity.orangeImage.setImageDrawable(the_image);
        activity.descriptionDetailTextNew.setVisibility(View.GONE);
      }

    }
  }

}
