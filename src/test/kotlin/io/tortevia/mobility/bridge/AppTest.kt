package io.tortevia.mobility.bridge

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.tortevia.stubs.PortalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app under Robolectric with the account server's stand-in running and WorkManager started. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var portal: PortalServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        portal = PortalServer().start()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopHost() = portal.stop()

    /** Runs the main looper until [done] holds, while the app's background work goes on. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Taps a button of the main screen and waits until its action has run; returns the status. */
    fun MainActivity.act(label: String): String {
        click(label)
        waitFor { status() != "İşlem yapılıyor…" }
        return status()
    }

    fun MainActivity.status() = window.decorView.tree().filterIsInstance<TextView>()
        .first { it.accessibilityLiveRegion == View.ACCESSIBILITY_LIVE_REGION_POLITE }.text.toString()

    /** Ticks the parked and consent boxes. */
    fun MainActivity.tick() = window.decorView.tree().filterIsInstance<CheckBox>().forEach { it.isChecked = true }

    /** Pairs with a code the account issued, as the pair button does, and keeps the token. */
    fun pair(): String = api("pair", JSONObject().put("code", portal.issueCode())).getString("token").also { Vault(app).save(it) }
}

fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tree())
}

fun Activity.view(text: String): TextView =
    window.decorView.tree().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.click(text: String) = check(view(text).performClick())
