package app.activityresult;

import callbacks.TypefaceCallback;

import fragments.LaunchRegistry;

/**
 * Keeps a registry and its contract together as one value.
 */
public final class LauncherPair {
    public final TypefaceCallback contract;
    public final LaunchRegistry registry;

    public LauncherPair(LaunchRegistry registry, TypefaceCallback contract) {
        this.registry = registry;
        this.contract = contract;
    }
}
