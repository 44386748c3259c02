/*
 * Robolectric plug-in (registered in META-INF/services) that sets up the stand-ins which are not
 * shadows, before each run's application starts: a fresh in-memory Android KeyStore.
 */
package com.example.host

import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class HostStandIns : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
    }
}
