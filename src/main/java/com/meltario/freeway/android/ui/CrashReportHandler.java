/*
 * Uncaught exception handler that turns a crash into a logged text report and a scheduled restart
 * path. It formats a timestamped report with the stack trace and logs it. It then schedules two
 * alarms through AlarmManager: one opens an activity by action after 200 ms, the other starts a
 * service in this package after 300 ms. Finally it ends the process with status 2. If building or
 * scheduling throws, the stored default handler receives the original exception, or the process
 * exits when there is none.
 */
package com.meltario.freeway.android.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    private Context context;

    public CrashReportHandler(Context context, Thread.UncaughtExceptionHandler pDefaultHandler) {
        this.context = context;
        defaultHandler = pDefaultHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {
        Log.e("", "Exception catch block called");
        try {
            StringBuilder operation = new StringBuilder();
            Date logDate = new Date();
            operation.append("Error Report collected on : ")
                    .append(logDate.toString())
                    .append('\n')
                    .append('\n');
            operation.append("Informations :")
                    .append('\n');
            operation
                    .append('\n')
                    .append('\n');
            operation.append("Stack:\n");
            // The stack trace is printed into a string buffer so it can be appended to the report
            // text.
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            exception.printStackTrace(printWriter);
            operation.append(result.toString());
            printWriter.close();
            operation.append('\n');
            operation.append("**** End of current Report ***");
            String errorReport = operation.toString();
            Log.e(CrashReportHandler.class.getName(), "Error" + errorReport);
            // Alarms are set before System.exit because AlarmManager holds them outside the
            // process, so they fire after it has gone; the activity's alarm is due 100 ms before
            // the service's.
            Intent pendingCrashDialogIntent = new Intent();
            pendingCrashDialogIntent.setAction("com.meltario.smb.backgroundtask.crash.dialog");
            PendingIntent crashDialogIntent =
                    PendingIntent.getActivity(context.getApplicationContext(), 0, pendingCrashDialogIntent,
                            pendingCrashDialogIntent.getFlags());
            AlarmManager alarmManager =
                    (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200, crashDialogIntent);

            Intent stopEverythingIntent = new Intent().setPackage(context.getPackageName());
            stopEverythingIntent.setAction("com.meltario.smb.android.smb.open.ManageTimerService");
            PendingIntent stopEverythingPendingIntent =
                    PendingIntent.getService(context.getApplicationContext(), 0, stopEverythingIntent,
                            stopEverythingIntent.getFlags());
            AlarmManager stopEverythingAlarmManager =
                    (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            stopEverythingAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300,
                    stopEverythingPendingIntent);
            System.exit(2);
        } catch (Throwable crashException) {
            Log.e(CrashReportHandler.class.getName(), "Error while sending error e-mail", crashException);
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, exception);
            } else {
                System.exit(2);
            }
        }
    }
}
