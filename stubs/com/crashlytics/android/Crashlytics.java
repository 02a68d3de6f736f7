// Stand-in for com.crashlytics.android.Crashlytics (Fabric/Crashlytics is not served by any registry).
// Plain: a kit for Fabric.with that reports no crashes anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
