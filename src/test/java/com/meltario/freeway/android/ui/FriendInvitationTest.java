package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.ClientConfig;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.FriendInviteShareFragment;
import com.meltario.standin.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** Friend invitation: a new user's sign-up, the invite link, sharing it, and the referral credits it earns. */
@RunWith(RobolectricTestRunner.class)
public class FriendInvitationTest {

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Signs a new number in through the app: number, then the code the server sent. */
    private BackendServer.User signIn(String number) throws Exception {
        AuthenticateActivity authenticate = AppHost.submitNumber(number);

        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class,
                shadowOf(authenticate).getNextStartedActivity()).setup().get();
        AppHost.typeCode(verification, host.backend.findUser("1", number).code);
        AppHost.settle(1000);
        return host.backend.findUser("1", number);
    }

    /** Opens the invitation (the home screen's invite icon): a new user's intro, then its sign-up form. */
    private static FriendInvitationActivity openForm() throws Exception {
        FriendInvitationActivity invite = Robolectric.buildActivity(FriendInvitationActivity.class).setup().get();
        AppHost.settle(300);
        assertNotNull("a new user's intro page", invite.findViewById(R.id.sign_up_btn));
        invite.findViewById(R.id.sign_up_btn).performClick();
        AppHost.settle(300);
        return invite;
    }

    /** Types a name and an e-mail on the form and saves them. */
    private static void saveProfile(FriendInvitationActivity invite, String name, String email) throws Exception {
        ((EditText) invite.findViewById(R.id.user_name_edit)).setText(name);
        ((EditText) invite.findViewById(R.id.user_email_edit)).setText(email);
        invite.findViewById(R.id.user_info_save_btn).performClick();
        AppHost.settle(1000);
    }

    /** A new user's way to the share page: the form, saved with a name and an e-mail. */
    private static FriendInvitationActivity openSharePage() throws Exception {
        FriendInvitationActivity invite = openForm();
        saveProfile(invite, "Ann Lee", "ann@example.com");
        return invite;
    }

    private static String shownLink(FriendInvitationActivity invite) {
        return ((TextView) invite.findViewById(R.id.link_text)).getText().toString();
    }

    @Test
    public void newUsersInvitationOpensTheIntroWhoseFormRefusesAnEmptyFieldOrAMalformedEmail() throws Exception {
        BackendServer.User user = signIn("5550304");
        FriendInvitationActivity invite = openForm();

        saveProfile(invite, "", "ann@example.com");
        assertTrue(AppHost.dialogMessages().contains(app.getString(R.string.fill_all_values)));
        saveProfile(invite, "Ann Lee", "ann.example.com");
        assertTrue(AppHost.dialogMessages().contains(app.getString(R.string.invalid_email_message)));
        assertNull(user.profile);

        // Back from the form returns to the intro.
        invite.onBackPressed();
        AppHost.settle(300);
        assertFalse(invite.isFinishing());
        assertNotNull(invite.findViewById(R.id.sign_up_btn));
    }

    @Test
    public void savedProfileReachesTheServerAndTheSharePageSharesTheUsersLink() throws Exception {
        BackendServer.User user = signIn("5550301");

        FriendInvitationActivity invite = openSharePage();
        assertEquals("{\"name\":\"Ann Lee\",\"email\":\"ann@example.com\"}", String.valueOf(user.profile));
        String link = shownLink(invite);
        assertEquals(link, user.userId, Uri.parse(link).getQueryParameter("$identity_id"));

        GridView grid = (GridView) invite.findViewById(R.id.gridview);
        int last = grid.getCount() - 1;
        assertEquals(app.getString(R.string.more_ways_to_share_text),
                ((FriendInviteShareFragment.ShareTarget) grid.getItemAtPosition(last)).getLabel());
        grid.performItemClick(null, last, last);
        AppHost.settle(500);

        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));

        // Signed in again on a fresh install: the server's answer brings the profile back.
        host.settings.putString(AppSettings.ConfigKey.USER_PROFILE, null, true);
        AppHost.submitNumber("5550301");
        assertEquals(String.valueOf(user.profile), host.settings.getString(AppSettings.ConfigKey.USER_PROFILE, true));
    }

    @Test
    public void creditsFromTheUsersLinkAreRedeemedIntoTheBalance() throws Exception {
        BackendServer.User user = signIn("5550302");
        String link = shownLink(openSharePage());

        // The link is opened on the device: Android hands it to the activity whose filter takes it.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(FreewayLauncherActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        Robolectric.buildActivity(FreewayLauncherActivity.class, open).setup();
        AppHost.settle(500);

        // Back on the invitation's earn page, which claims the credits.
        FriendInvitationActivity invite = Robolectric.buildActivity(FriendInvitationActivity.class).setup().get();
        AppHost.settle(1500);

        // One credit is 1 MB, worth the catalog's data rate (10) in balance.
        assertEquals(10.0, user.balance, 0.001);
        assertEquals(String.valueOf(user.balance), host.settings.getString(AppSettings.ConfigKey.BALANCE, true));
        List<String> texts = AppHost.visibleTexts(invite.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("1", app.getString(R.string.mb))));
    }

    @Test
    public void failedShortenerCallFallsBackToTheLongUrl() throws Exception {
        signIn("5550303");
        host.settings.putBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, false, true);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        host.settings.setString(AppSettings.ConfigKey.URL_SHORTENER_END_POINT,
                "http://127.0.0.1:" + closedPort + "/urlshortener/v1/url", true);

        FriendInvitationActivity invite = openSharePage();

        String template = ServiceLocator.get(ClientConfig.class).get(ClientConfig.ConfigKey.standardInviteUrl);
        assertEquals(template.replace("<APP_NAME>", app.getString(R.string.app_name))
                .replace("<INVITE_TYPE>", "freeway_referral").replace("<MSG_ID>", "1"), shownLink(invite));
    }
}
