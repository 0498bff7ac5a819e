// Stand-in for Health Connect, which Robolectric lacks: a shadow that makes
// HealthConnectClient.getOrCreate hand on to one FakeHealthConnectClient (connect-testing) per app
// process, whose records and granted permissions a run sets as a phone's Health Connect would hold
// them. The fake says every feature is unavailable, so features answer as a phone that supports
// reading in the background; a run can make it one that doesn't.
package io.tortevia.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class StubHealthConnect(
    val fake: FakeHealthConnectClient = FakeHealthConnectClient(permissionController = FakePermissionController(false)),
) : HealthConnectClient by fake {
    var backgroundReading = true

    val permissions get() = fake.permissionController as FakePermissionController

    override val features = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) =
            if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND && backgroundReading) {
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            } else {
                HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
            }
    }
}

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    companion object {
        private var current: StubHealthConnect? = null

        /** The process's Health Connect, made on first use. */
        val client: StubHealthConnect get() = current ?: StubHealthConnect().also { current = it }

        fun reset() {
            current = null
        }
    }
}
