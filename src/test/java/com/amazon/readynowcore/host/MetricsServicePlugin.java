/*
 * Before Robolectric creates the app, registers a new MetricsFactory under the metrics service
 * name, so getSystemService with that name returns it. The static sInitializing flag is raised
 * around the call because the registry accepts registrations only while it is set, and it is
 * lowered again afterwards.
 */
package com.amazon.readynowcore.host;

import android.app.SystemServiceRegistry;

import com.amazon.client.metrics.MetricsFactory;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: on the device the OS serves the metrics service by name from boot. Here a fresh
 * metrics stand-in is registered as that system service before Robolectric creates the app.
 */
public class MetricsServicePlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(SystemServiceRegistry.class, "sInitializing", true);
        SystemServiceRegistry.registerStaticService("com.amazon.client.metrics.api", MetricsFactory.class,
                MetricsFactory::new);
        ReflectionHelpers.setStaticField(SystemServiceRegistry.class, "sInitializing", false);
    }
}
