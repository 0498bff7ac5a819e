/*
 * Checks Vault's token storage. A token saved by one Vault is read back by a new one. The raw
 * token does not appear in any preferences file or in the "vault" preference values, and clear()
 * leaves no token.
 */
package io.tortevia.mobility.bridge

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class VaultTest : AppTest() {
    @Test
    fun `token survives a new Vault, is not kept in plain text and is gone after clear`() {
        Vault(app).save("0123456789abcdef-token")
        assertEquals("0123456789abcdef-token", Vault(app).token())
        // Searches the files on disk and the in-memory "vault" values together, so the token is
        // caught whether or not it has been written to a file yet.
        val prefs = File(app.applicationInfo.dataDir, "shared_prefs").listFiles().orEmpty()
            .joinToString { it.readText() } + app.getSharedPreferences("vault", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(prefs.contains("0123456789abcdef-token"))
        Vault(app).clear()
        assertNull(Vault(app).token())
    }
}
