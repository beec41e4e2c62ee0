/*
 * Stand-in for Fabric's Kit (a crash-report service's SDK, not served here): the type of the
 * parts Fabric.with starts. No-op.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
