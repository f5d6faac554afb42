// Stand-in for Fabric's Kit (crash reporting SDK, served by no registry here): the type of what Fabric.with starts.
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's Kit, which declares abstract methods.
 */
public abstract class Kit {
}
