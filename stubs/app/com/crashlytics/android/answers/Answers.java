// Stand-in for the Answers kit (usage telemetry service, not served here): sends nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
