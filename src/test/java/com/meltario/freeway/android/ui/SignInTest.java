package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

/** Sign-in with a phone number and the code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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

    /** Enters and confirms the number; the server answers with the code-entry screen. */
    private VerificationActivity requestCode(String number) throws Exception {
        AuthenticateActivity authenticate = AppHost.submitNumber(number);

        Intent codeEntry = shadowOf(authenticate).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), codeEntry.getComponent().getClassName());
        return Robolectric.buildActivity(VerificationActivity.class, codeEntry).setup().get();
    }

    @Test
    public void newUserSignsInWithTheCodeFromTheServer() throws Exception {
        VerificationActivity verification = requestCode("5550123");
        String code = host.backend.findUser("1", "5550123").code;
        assertNotNull(code);

        AppHost.typeCode(verification, code);
        AppHost.settle(1000);
        AppHost.runStartedServices(3000);

        assertEquals(host.backend.findUser("1", "5550123").token,
                host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meltario.sponsered.open.freeway.category_freeway_2.0", home.getAction());
    }

    @Test
    public void knownUserGoesStraightToHome() throws Exception {
        host.registerUser("1", "5550126");

        AppHost.submitNumber("5550126");
        AppHost.runStartedServices(3000);

        assertEquals(host.backend.findUser("1", "5550126").token,
                host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meltario.sponsered.open.freeway.category_freeway_2.0", home.getAction());
    }

    @Test
    public void expiredSessionSignsOutAndTheLauncherSaysWhy() throws Exception {
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, "expired-token", true);

        ServiceLocator.get(CatalogManager.class).refreshImmediately();
        AppHost.settle(1500);

        assertNull(host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
        Robolectric.buildActivity(FreewayLauncherActivity.class).setup();
        AppHost.settle(300);
        assertTrue(AppHost.dialogMessages().contains(app.getString(R.string.dialog_invalid_access_token_message)));
    }

    @Test
    public void outdatedAppIsAskedToUpgradeFromTheStore() throws Exception {
        // This version's metadata reached the server in an earlier session; now it wants a newer one.
        host.settings.setString(AppSettings.ConfigKey.APP_VERSION, Utils.getAppVersionName(app), true);
        host.backend.minAppVersion = "2.0";

        AuthenticateActivity authenticate = AppHost.submitNumber("5550127");

        Intent next = shadowOf(authenticate).getNextStartedActivity();
        assertEquals(FreewayLauncherActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        FreewayLauncherActivity launcher = Robolectric.buildActivity(FreewayLauncherActivity.class, next).setup().get();
        AppHost.dialogView(R.id.upgrade_button).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void wrongCodeIsRefusedWithTheServersMessage() throws Exception {
        VerificationActivity verification = requestCode("5550124");
        String code = host.backend.findUser("1", "5550124").code;

        AppHost.typeCode(verification, code.equals("0000") ? "1111" : "0000");
        AppHost.settle(1000);

        assertTrue(AppHost.dialogMessages().contains("The verification code is not valid"));
        assertNull(host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
    }

    @Test
    public void invalidNumbersShowTheValidationMessageAndSendNothing() throws Exception {
        for (String number : new String[] {"", "12345", "0012345678"}) {
            AuthenticateActivity activity = AppHost.enterNumber("+1", number);
            AppHost.settle(300);
            String expected = activity.getString(number.isEmpty() ? R.string.empty_fields_message : R.string.phone_no_invalid_message);
            assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(host.backend.findUser("1", number));
        }
    }

    @Test
    public void smsWithTheCodeSignsTheUserIn() throws Exception {
        VerificationActivity verification = requestCode("5550125");
        String code = host.backend.findUser("1", "5550125").code;

        receiveSms(verification, "Your Freeway code is " + code);

        assertEquals(host.backend.findUser("1", "5550125").token,
                host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
    }

    @Test
    public void smsWhoseLastWordIsTooShortForACodeIsPassedOver() throws Exception {
        VerificationActivity verification = requestCode("5550128");
        String code = host.backend.findUser("1", "5550128").code;

        receiveSms(verification, "Your Freeway code is 12", "Your Freeway code is " + code);

        assertEquals(host.backend.findUser("1", "5550128").token,
                host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
    }

    @Test
    public void failedResendOfTheCodeClosesItsProgress() throws Exception {
        VerificationActivity verification = requestCode("5550129");
        host.backend.stop();

        verification.findViewById(R.id.resend_otp_text_view).performClick();
        AppHost.settle(1000);

        assertFalse(verification.errorHandler.hasDialog(523));
    }

    /** The radio hands these texts on as one incoming SMS broadcast, each from the same sender. */
    private static void receiveSms(VerificationActivity verification, String... texts) throws Exception {
        Object[] pdus = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            pdus[i] = deliverPdu("15550000", texts[i]);
        }
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", pdus);
        verification.sendBroadcast(sms);
        AppHost.settle(1000);
    }

    /** A GSM SMS-DELIVER PDU with 7-bit text, as the radio hands an incoming SMS on. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no service centre address
        pdu.write(0x04);                 // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);                 // unknown numbering plan, ISDN
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);                 // protocol identifier
        pdu.write(0x00);                 // GSM 7-bit default alphabet
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        return pdu.toByteArray();
    }
}
