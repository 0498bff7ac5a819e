/*
 * Forwards any launch to ReadyDriverActivity, reusing its existing instance and clearing
 * activities above it, then finishes itself.
 */
package io.tortevia.mobility.bridge

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

class LiveHeartRateActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); startActivity(Intent(this, ReadyDriverActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish() }
}
