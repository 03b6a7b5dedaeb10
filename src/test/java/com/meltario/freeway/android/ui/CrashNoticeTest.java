package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.R;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.List;

/** An exception nothing catches: the app records it, and the crash notice follows. */
@RunWith(RobolectricTestRunner.class)
public class CrashNoticeTest {

    /**
     * Android starts each run in a new process, whose default handler is unset until the
     * Application installs its own; Robolectric keeps one process, so an earlier test's is cleared.
     */
    @BeforeClass
    public static void newProcess() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The process ending: Android would kill the app here; the host keeps its test process. */
    private static final class ExitRefused extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void anUncaughtExceptionLeadsToTheCrashNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("something nobody expected");
        });
        System.setSecurityManager(new ExitRefused());
        try {
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(null);
        }

        assertTrue(ShadowLog.getLogsForTag(CrashReportHandler.class.getName()).get(0).msg
                .contains("something nobody expected"));

        // The alarms fire once the process is gone: the timer service's restart and the notice.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        shadowOf(alarms).fireAlarm(scheduled.get(1));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(FreewayManageTimerService.class.getName(),
                app.getPackageManager().resolveService(restart, 0).serviceInfo.name);
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        Intent notice = shadowOf(app).getNextStartedActivity();
        String target = app.getPackageManager().resolveActivity(notice, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), notice).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.crash_text, app.getString(R.string.app_name)),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertTrue(ServiceLocator.get(AppSettings.class).getBoolean(AppSettings.ConfigKey.IS_APP_IS_KILLED, true));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
