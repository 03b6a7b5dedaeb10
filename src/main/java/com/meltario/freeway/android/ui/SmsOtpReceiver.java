/*
 * Reads incoming SMS messages and passes a matching verification code to the launcher. Each PDU in
 * the broadcast is decoded and checked as a separate message. The first match submits its code and
 * stops the scan.
 */
package com.meltario.freeway.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.R;

import java.util.Locale;

class SmsOtpReceiver extends BroadcastReceiver
{

    final BaseLauncherActivity launcher;

    SmsOtpReceiver(BaseLauncherActivity baselauncheractivity)
    {
        super();
        launcher = baselauncheractivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            // No extras, no pdus entry, or an empty array ends the receive with no action.
            Object[] pdus = (Object[])bundle.get("pdus");
            if (pdus != null)
            {
                int j = pdus.length;
                if (j > 0)
                {
                    int i = 0;
                    while (i < j) 
                    {
                        // A PDU that does not decode into a message is skipped, and the scan goes
                        // on to the next one.
                        SmsMessage smsmessage = SmsMessage.createFromPdu((byte[])pdus[i]);
                        if (smsmessage != null)
                        {
                            String body = smsmessage.getMessageBody();
                            if (!TextUtils.isEmpty(body))
                            {
                                // Lowercasing with the default locale on both sides makes the
                                // keyword checks ignore case.
                                body = body.toLowerCase(Locale.getDefault());
                                // Both the app name and the validation word must appear anywhere
                                // in the body; a message with only one of them is skipped.
                                if (body.contains(Utils.getStringResource(R.string.app_name).toLowerCase(Locale.getDefault())) && body.contains(Utils.getStringResource(R.string.validation_word_for_otp_code_message).toLowerCase(Locale.getDefault())))
                                {
                                    // The code is the first four characters of the message's last word.
                                    String[] words = body.split(" ");
                                    // split(" ") drops trailing empty strings, so the body "code
                                    // 1234 " still gives "1234" as the last word.
                                    String lastWord = words[words.length - 1];
                                    // A last word shorter than four characters sends the loop on
                                    // to the next PDU.
                                    if (lastWord.length() >= 4)
                                    {
                                        launcher.submitOtp(lastWord.substring(0, 4), true);
                                        // Returns after the first code, so any later PDUs in the
                                        // same broadcast are not read.
                                        return;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
        }
    }
}
