// Stand-in for the Crashlytics kit (crash reporting service, not served here): keeps and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void setString(String key, String value) {
    }
}
