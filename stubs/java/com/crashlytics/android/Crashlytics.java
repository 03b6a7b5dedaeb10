// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics), which
// can't be had here. An empty kit handed to Fabric.with().
package com.crashlytics.android;

public class Crashlytics {
}
