/*
 * Shows a dialog explaining that the chest-sensor link is optional and needs a separate build. The
 * positive button passes a download URL to whichever activity handles ACTION_VIEW, and the
 * negative button only dismisses it.
 */
package io.tortevia.mobility.bridge

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

object PolarFeature {
    /**
     * The object has no fields, so each call builds and shows a new dialog, and the context must
     * be one that can display one.
     */
    fun open(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("H10 bağlantısı · İsteğe bağlı")
            .setMessage(
                "Bu özellik ayrı bir Polar H10 göğüs sensörü ve Android 13 veya üzeri gerektirir. Huawei ve Apple Watch bu bağlantıyı kullanmaz. Mevcut saat aktarımına normal sürümle devam edebilirsin.\n\n" +
                "H10 sensörünü edindiğinde ek sensör sürümünü kurabilirsin. Uygulamayı kaldırmadan güncelle; eşleme anahtarın korunur."
            )
            .setPositiveButton("Sensör sürümünü indir") { _, _ ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/downloads/sensor-h10-pilot.apk")))
            }
            .setNegativeButton("Kapat", null)
            .show()
    }
}
