// Stand-in for Fabric (io.fabric.sdk.android): the base type of a kit that Fabric.with() starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
