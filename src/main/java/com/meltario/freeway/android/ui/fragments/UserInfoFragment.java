package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.android.util.ReferralModels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Referral sign-up: collects the user's name and e-mail and sends them as the metadata profile.
 * Once the server has taken it, the profile is stored under USER_PROFILE (so the invitation
 * screen opens on the earn page next time) and the all-set share page is shown.
 */
public class UserInfoFragment extends ConfigFragment implements MetaDataManager.MetaDataListener {
    Activity activity;
    private View rootView;
    private ImageButton backButton;
    private TextView backText;
    private TextView headerText;
    private EditText nameField;
    private EditText emailField;
    Button saveButton;
    ProgressBar progressBar;
    private MetaDataManager metaDataManager;
    /**
     * The profile being sent; kept so it can also go to the analytics profile once saved.
     */
    private JSONObject sentProfile;
    private View.OnClickListener clickListener = new UserInfoClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.metaDataManager = ServiceLocator.get(MetaDataManager.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_user_info, null);
        this.activity = getActivity();
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.backButton = (ImageButton) this.rootView.findViewById(R.id.back_btn);
        // The back label reuses the offer_reward_txt id, as on the other invitation pages.
        this.backText = (TextView) this.rootView.findViewById(R.id.offer_reward_txt);
        this.headerText = (TextView) this.rootView.findViewById(R.id.user_info_header_tv);
        this.nameField = (EditText) this.rootView.findViewById(R.id.user_name_edit);
        this.emailField = (EditText) this.rootView.findViewById(R.id.user_email_edit);
        this.saveButton = (Button) this.rootView.findViewById(R.id.user_info_save_btn);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressbar);
        this.progressBar.setVisibility(View.GONE);

        this.backText.setText(Utils.getStringResource(R.string.back));
        this.backText.setTypeface(FontProvider.textTypeface);
        this.headerText.setTypeface(FontProvider.titleTypeface);
        this.nameField.setTypeface(FontProvider.textTypeface);
        this.emailField.setTypeface(FontProvider.textTypeface);
        this.saveButton.setTypeface(FontProvider.titleTypeface);

        this.backButton.setOnClickListener(this.clickListener);
        this.saveButton.setOnClickListener(this.clickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A reply arriving after this point has no screen to update.
        this.metaDataManager.clearListener();
    }

    /**
     * Checks the two fields, then uploads the profile with the metadata. Both are required and
     * the e-mail must be well formed; otherwise an error dialog explains what is missing.
     */
    final void saveProfile() {
        String name = this.nameField.getText().toString().trim();
        String email = this.emailField.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email)) {
            showError(R.string.fill_all_values);
            return;
        }
        if (!Utils.isValidEmail(email)) {
            showError(R.string.invalid_email_message);
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            profile.put("name", name);
            profile.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sentProfile = profile;
        this.saveButton.setEnabled(false);
        this.progressBar.setVisibility(View.VISIBLE);
        this.metaDataManager.setListener(this);
        this.metaDataManager.uploadMetaData(null, profile);
    }

    private void showError(int messageId) {
        ((BaseActivity) this.activity).errorHandler.showAlert(getString(R.string.dialog_heading_error), getString(messageId), 538);
    }

    @Override
    public void onSuccess(String metaDataStr) {
        this.activity.runOnUiThread(new ProfileSavedRunnable(this, metaDataStr));
    }

    @Override
    public void onFailure() {
        this.activity.runOnUiThread(new ProfileSavedRunnable(this, null));
    }

    /**
     * profile is the saved profile's JSON, or null when the upload failed.
     */
    final void onProfileSaved(String profile) {
        this.metaDataManager.clearListener();
        this.progressBar.setVisibility(View.GONE);
        this.saveButton.setEnabled(true);
        if (profile == null) {
            Utils.showToast(Utils.getStringResource(R.string.dialog_server_error_message), Toast.LENGTH_SHORT, false);
            return;
        }
        this.config.setString(AppSettings.ConfigKey.USER_PROFILE, profile, true);
        ServiceLocator.get(EventTracker.class).sendJson(this.sentProfile);
        ((FriendInvitationActivity) this.activity).showStage(ReferralModels.ScreenPage.ALL_SET_SHARE_PAGE, false);
    }
}
