// Stand-in for the phone's launcher, for the README's start command: under Robolectric, with the
// other stand-ins of stubs/ in place, it starts what Android would start (the account server's
// stand-in, the app's startup provider), opens the app's launcher activity and prints what the
// screen shows, top to bottom.
package io.tortevia.stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val portal = PortalServer().start()
        try {
            println("portal: pairing code ${portal.issueCode()}")
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val context = RuntimeEnvironment.getApplication()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            val target = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
            val activityClass = Class.forName(target.name).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent.setClassName(context, target.name)).setup().get()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            println("== ${target.name.substringAfterLast('.')}")
            show(activity.window.decorView)
        } finally {
            portal.stop()
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is CheckBox -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
            is Button -> println("[ ${view.text} ]")
            is EditText -> println("<${view.text.ifEmpty { view.hint }}>")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
        if (view.contentDescription != null && view !is TextView) println("(${view.contentDescription})")
    }
}
