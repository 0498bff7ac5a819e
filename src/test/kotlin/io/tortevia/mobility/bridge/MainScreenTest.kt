/*
 * Robolectric tests of MainActivity's screen and where its buttons lead. Started activities are
 * not launched here. The tests read the intent MainActivity started from its shadow. For the
 * privacy screen, the test then builds the target activity from that same intent, so the back
 * button is checked on a real PrivacyActivity.
 */
package io.tortevia.mobility.bridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    @Test
    fun `main screen opens with its five cards`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // isShown is true only when the view and every ancestor are visible and attached, so a
        // title inside a hidden card fails here.
        for (title in listOf("Canlı nabız", "Telefon eşlemesi", "Sağlık geçmişi", "Polar H10", "Önce gizlilik.")) {
            assertTrue(title, activity.view(title).isShown)
        }
    }

    @Test
    fun `privacy button opens the privacy screen and its back button finishes it`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click("Gizlilik ve veri kullanımı")
        // nextStartedActivity takes the oldest intent the activity started and removes it from the
        // shadow's queue.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component?.className)
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        assertTrue(privacy.view("Gizlilik ve izinler").isShown)
        // single() fails the test if there is no ImageButton described as "Geri", or more than
        // one.
        privacy.window.decorView.tree().filterIsInstance<ImageButton>().single { it.contentDescription == "Geri" }.performClick()
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun `H10 button shows the dialog whose download button opens the link`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click("H10 seçeneklerini aç")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs any work the click posted to the main looper, so a start made from a posted task is
        // recorded before the intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://vendor.example/downloads/sensor-h10-pilot.apk", link.dataString)
    }
}
