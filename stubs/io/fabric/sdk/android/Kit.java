// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric/Crashlytics is not served by any registry):
// a service handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
