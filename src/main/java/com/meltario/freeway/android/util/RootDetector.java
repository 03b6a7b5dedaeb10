package com.meltario.freeway.android.util;

import android.os.Build;

import com.core.lib.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Heuristic root checks; any one positive result reports the device as rooted.
 */
public class RootDetector {

    /**
     * @return true if the device is rooted false otherwise
     */
    public static boolean isDeviceRooted() {
        // Short-circuit order runs the cheap tag and file checks first, so the su lookup process
        // starts only when both are negative.
        return hasTestKeysBuildTag() || hasSuperuserBinaryPath() || canExecuteSuCommand();
    }

    /**
     * Checks the build tags for the "test-keys" tag
     *
     * @return true if "test-keys" tag present, false otherwise
     */
    private static boolean hasTestKeysBuildTag() {
        String buildTags = android.os.Build.TAGS;
        // test-keys marks a build signed with test keys rather than release keys.
        boolean isDeviceRooted = ( buildTags != null  &&  buildTags.contains( "test-keys" ) );

        Logger.log("RootUtility", "isTestKeyPresent in buildTags " + isDeviceRooted);

        return isDeviceRooted;
    }


    /**
     * Device is rooted if a superuser directory is present on the device
     *
     * @return true if Superuser Directory Exists, false otherwise
     */
    private static boolean hasSuperuserBinaryPath() {
        boolean isRootedDeviceFolderPresent = false;

        String[] pathSet = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };


        for (String pathDir : pathSet) {

            // Only existence is checked; the file is neither opened nor run.
            if ( (new File( pathDir )).exists() ) {
                isRootedDeviceFolderPresent = true;

                break;
            }
        }

        Logger.log("RootUtility", "is SuperUser Dir Exist: " + isRootedDeviceFolderPresent);

        return isRootedDeviceFolderPresent;
    }

    /**
     * @return true if "which su" prints a path, false otherwise or on error
     */
    private static boolean canExecuteSuCommand() {
        Process process = null;
        boolean runSuOutputSuccess = true;

        try {
            // The "which" command looks for su in the directories of the PATH environment variable
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });

            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

            String stringLine = bufferedReader.readLine();

            // Any line of output counts, since which prints nothing when su is not found.
            runSuOutputSuccess = stringLine != null;

            Logger.log("RootUtility", "readLine string: " + stringLine);

        } catch (Throwable t) {
            // Any failure, including a missing which binary, is reported as not rooted.
            runSuOutputSuccess = false;

            if (t != null) t.printStackTrace();

        } finally {
            // Destroyed on every path so the child process is not left running.
            if (process != null) process.destroy();
        }

        Logger.log("RootUtility", "isRunSuCommandSuccess: " + runSuOutputSuccess);

        return runSuOutputSuccess;
    }


}
