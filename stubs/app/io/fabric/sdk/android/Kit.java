// Stand-in for the Fabric SDK's kit type (crash reporting service, not served here): plain, does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
