package io.tortevia.mobility.bridge

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * The bound UI of LiveHeartRateService: a web page from assets/ready/, served only under
 * ReadyAssetPolicy, that shows snapshot() and hands the user's choices to the service.
 */
class ReadyDriverActivity : ComponentActivity() {
    private lateinit var web: WebView
    private var service: LiveHeartRateService? = null
    private var shown = false
    private val handler = Handler(Looper.getMainLooper())

    // The ticker and the GATT callbacks change status and progress without onChanged, so the page
    // is refreshed each second while shown.
    private val tick = object : Runnable {
        override fun run() {
            push()
            handler.postDelayed(this, 1_000L)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val live = (binder as? LiveHeartRateService.LocalBinder)?.service ?: return
            service = live
            live.onChanged = { push() }
            live.setUiVisible(shown)
            push()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    // Scans again once the nearby-device permissions are granted.
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        service?.let { live -> if (live.hasPermissions()) live.startScan() }
        push()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
                serve(request.url.toString())

            // The page never navigates away from itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true

            override fun onPageFinished(view: WebView, url: String) {
                view.evaluateJavascript("window.readyPrivacy && readyPrivacy(${JSONObject.quote(PRIVACY)})", null)
                push()
            }
        }
        web.addJavascriptInterface(PageBridge(), "ReadyDriver")
        setContentView(web)
        bindService(Intent(this, LiveHeartRateService::class.java), connection, BIND_AUTO_CREATE)
        web.loadUrl(PAGE)
    }

    override fun onStart() {
        super.onStart()
        shown = true
        service?.setUiVisible(true)
        handler.post(tick)
    }

    override fun onStop() {
        shown = false
        handler.removeCallbacks(tick)
        service?.setUiVisible(false)
        super.onStop()
    }

    override fun onDestroy() {
        service?.onChanged = null
        service = null
        unbindService(connection)
        web.destroy()
        super.onDestroy()
    }

    /**
     * An allowed path is served from assets/ready/ with the page's CSP; anything else gets an
     * empty 404, so nothing is fetched from the network.
     */
    private fun serve(url: String): WebResourceResponse {
        val path = ReadyAssetPolicy.path(url)
        val stream = path?.let { runCatching { assets.open("ready/$it") }.getOrNull() }
            ?: return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        val mime = when (path.substringAfterLast('.')) {
            "html" -> "text/html"
            "js" -> "text/javascript"
            "css" -> "text/css"
            "svg" -> "image/svg+xml"
            else -> "font/woff2"
        }
        return WebResourceResponse(mime, "utf-8", 200, "OK", mapOf("Content-Security-Policy" to ReadyAssetPolicy.CSP), stream)
    }

    private fun push() {
        val live = service ?: return
        web.evaluateJavascript("window.readyRender && readyRender(${live.snapshot()})", null)
    }

    /** The page's calls arrive on a binder thread; each one runs on the main thread. */
    inner class PageBridge {
        @JavascriptInterface
        fun setConsent(viewState: String, allowed: Boolean) = onMain { it.setConsent(viewState, allowed) }

        @JavascriptInterface
        fun pair(code: String) = onMain { it.pair(code) }

        @JavascriptInterface
        fun startScan() = onMain { live ->
            live.startScan()
            if (Build.VERSION.SDK_INT >= 31 && !live.hasPermissions()) {
                val wanted = mutableListOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
                permissions.launch(wanted.toTypedArray())
            }
        }

        @JavascriptInterface
        fun selectDevice(index: Int) = onMain { it.selectDevice(index) }

        @JavascriptInterface
        fun stop() = onMain { it.stop("Canlı aktarımı durdurdun.") }

        private fun onMain(action: (LiveHeartRateService) -> Unit) = runOnUiThread {
            service?.let { live ->
                action(live)
                push()
            }
        }
    }

    companion object {
        const val PAGE = "https://appassets.androidplatform.net/ready/index.html"
    }
}
