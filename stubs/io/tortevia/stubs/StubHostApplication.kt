// Stand-in for what Android sets up in the app's process before the app runs, for Robolectric
// runs (robolectric.properties names it): the AndroidKeyStore provider of StubAndroidKeyStore,
// and a Health Connect of its own for each new process (ShadowHealthConnectClient).
package io.tortevia.stubs

import android.app.Application
import java.security.Security

class StubHostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Each Robolectric sandbox has its own Android classes, so the provider is put in anew.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(StubAndroidKeyStore())
        ShadowHealthConnectClient.reset()
    }
}
