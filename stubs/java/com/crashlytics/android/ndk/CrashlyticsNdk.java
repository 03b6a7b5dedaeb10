// Stand-in for the Crashlytics native crash-reporting kit
// (com.crashlytics.android.ndk.CrashlyticsNdk), which can't be had here. An empty kit handed to
// Fabric.with().
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
