/*
 * Tests the pairing card against the portal: the code field, the pair button and the text it
 * reports. A successful pairing stores a token the portal knows, empties the field and hides the
 * pair controls. Each failure maps to its own text. Removing the phone link empties the vault and
 * sets "auto" to false, whether or not the portal can be reached.
 */
package io.tortevia.mobility.bridge

import android.content.Context
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PairingTest : AppTest() {
    /**
     * JUnit makes a new instance for each test, so each test builds its own activity, on first
     * use.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Looked up on every read. single() requires the screen to hold exactly one EditText.
     */
    private val code get() = main.window.decorView.tree().filterIsInstance<EditText>().single()

    private fun pairWith(text: String): String {
        code.setText(text)
        return main.act("Hesabımla eşle")
    }

    @Test
    fun `pairing with an issued code keeps the token and hides the pairing controls`() {
        main.tick()
        val text = pairWith(portal.issueCode())
        assertEquals("Eşleme tamamlandı. Canlı nabza bağlanabilir veya Health Connect izinlerini seçebilirsin.", text)
        assertTrue(portal.knows(Vault(app).token()!!))
        assertEquals("", code.text.toString())
        assertEquals(View.GONE, main.view("Hesabımla eşle").visibility)
        // This button brings back both the pair button and the code field that a successful
        // pairing hid.
        main.click("Başka bir kodla eşle")
        assertEquals(View.VISIBLE, main.view("Hesabımla eşle").visibility)
        assertEquals(View.VISIBLE, code.visibility)
    }

    @Test
    fun `failures of the pairing card map to their texts`() {
        // This attempt comes before main.tick() and gets the park-and-consent text, which is why
        // the success test calls tick() before pairing.
        assertEquals("Önce park durumunu ve aktarım onayını işaretle.", pairWith(portal.issueCode()))
        main.tick()
        // The code is 24 characters but has upper-case letters, unlike the portal's issued codes
        // (hex(12), lower case). Together with the empty request list below, this shows the app
        // refuses both attempts so far without contacting the portal.
        assertEquals("Sitedeki 24 karakterlik kodu eksiksiz gir.", pairWith("ABCDEF0123456789abcdef01"))
        assertEquals(emptyList<String>(), portal.requests)
        // A well-formed code that the portal never issued gets its 401, which maps to the
        // invalid-or-revoked text.
        assertEquals("Eşleme geçersiz veya iptal edilmiş. Siteden yeni kod üret.", pairWith("0123456789abcdef01234567"))
        portal.stop()
        assertEquals(
            "İşlem tamamlanamadı. İnterneti ve Health Connect izinlerini kontrol edip yeniden dene.",
            pairWith(portal.issueCode()),
        )
        assertNull(Vault(app).token())
    }

    @Test
    fun `removing the phone link revokes the token and clears the vault, even with the server down`() {
        val token = pair()
        // "auto" is read below with a default of true, so the assert passes only if unlinking
        // writes false, not if it merely removes the key.
        app.getSharedPreferences("bridge-status", Context.MODE_PRIVATE).edit().putBoolean("auto", true).commit()
        assertEquals("Telefon bağlantısı kaldırıldı. Önceki kayıtlar silinmedi.", main.act("Telefon bağlantısını kaldır"))
        assertFalse(portal.knows(token))
        assertNull(Vault(app).token())
        assertFalse(app.getSharedPreferences("bridge-status", Context.MODE_PRIVATE).getBoolean("auto", true))

        pair()
        portal.stop()
        assertEquals(
            "Telefon anahtarı silindi. Sunucuya ulaşılamadı; siteden Telefon bağlantısını iptal et seçeneğini de kullan.",
            main.act("Telefon bağlantısını kaldır"),
        )
        assertNull(Vault(app).token())
    }
}
