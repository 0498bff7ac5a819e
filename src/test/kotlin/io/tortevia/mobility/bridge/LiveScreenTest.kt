package io.tortevia.mobility.bridge

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.tortevia.stubs.HeartRateSensor
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LiveScreenTest : AppTest() {
    private lateinit var service: LiveHeartRateService
    private lateinit var screen: ReadyDriverActivity
    private val web get() = screen.window.decorView.tree().filterIsInstance<WebView>().single()
    private val page get() = shadowOf(web).getJavascriptInterface("ReadyDriver") as ReadyDriverActivity.PageBridge
    private val sensor by lazy { HeartRateSensor(app, "00:11:22:33:44:55", "Polar H10") }

    /** Opens the live screen as MainActivity's button does; Robolectric binds the service that Android would create. */
    private fun open() {
        service = Robolectric.buildService(LiveHeartRateService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LiveHeartRateService::class.java), service.onBind(Intent()))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click("Canlı nabız bağlantısını aç  →")
        val forward = Robolectric.buildActivity(LiveHeartRateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(forward.isFinishing)
        screen = Robolectric.buildActivity(ReadyDriverActivity::class.java, shadowOf(forward).nextStartedActivity).setup().get()
        idle()
    }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The state last pushed to the page. */
    private fun pushed(): JSONObject = JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter("readyRender(").removeSuffix(")"))

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Paired, parked with consent and Bluetooth on: the scan asks for its permissions, then a session streams from the sensor. */
    private fun stream() {
        pair()
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        open()
        page.setConsent("PARKED", true)
        sensor.advertise()
        page.startScan()
        val asked = shadowOf(screen).lastRequestedPermission
        val wanted = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(wanted.toList(), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*wanted)
        screen.onRequestPermissionsResult(asked.requestCode, wanted, IntArray(3))
        idle(1)
        assertEquals("Polar H10 · 44:55", pushed().getJSONArray("devices").getJSONObject(0).getString("name"))
        page.selectDevice(0)
        sensor.accept()
        idle(1)
        assertEquals("Bağlı. Gerçek nabız ölçümü bekleniyor…", pushed().getString("status"))
    }

    /** Waits until the service's delivery line holds [text], then lets the page be refreshed. */
    private fun delivered(text: String) {
        waitFor { text in service.snapshot().getString("delivery") }
        idle(1)
    }

    private fun beat(seconds: Int, bpm: Int = 72) = repeat(seconds) {
        sensor.measure(bpm)
        idle(1)
    }

    @Test
    fun `the live button opens the page, served only from the allow-list`() {
        open()
        assertEquals(ReadyDriverActivity.PAGE, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        val index = client.shouldInterceptRequest(web, request(ReadyDriverActivity.PAGE))!!
        assertEquals(200, index.statusCode)
        assertEquals("text/html", index.mimeType)
        assertEquals(ReadyAssetPolicy.CSP, index.responseHeaders["Content-Security-Policy"])
        assertTrue(index.data.readBytes().decodeToString().contains("<script src=\"ready.js\""))
        val outside = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/ready/../secret.html"))!!
        assertEquals(404, outside.statusCode)
        assertEquals(0, outside.data.available())
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://health-portal.example/")))
    }

    @Test
    fun `consent starts only while parked and holds while moving`() {
        open()
        page.setConsent("MOVING", true)
        assertFalse(pushed().getBoolean("consent"))
        page.setConsent("PARKED", true)
        assertTrue(pushed().getBoolean("consent"))
        page.setConsent("MOVING", true)
        assertEquals("MOVING", pushed().getString("viewState"))
        assertTrue(pushed().getBoolean("consent"))
    }

    @Test
    fun `pairing from the account card links the phone`() {
        open()
        page.setConsent("PARKED", true)
        page.pair(portal.issueCode())
        waitFor { !pushed().getBoolean("busy") }
        assertTrue(pushed().getBoolean("linked"))
        assertEquals("Eşleme tamamlandı. Saatini bağlayabilirsin.", pushed().getString("accountMessage"))
    }

    @Test
    fun `a chosen sensor streams, uploads every five seconds, reconnects and retries`() {
        stream()
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("Ready Driver · Aktarım açık", notice.extras.getString("android.title"))
        assertEquals("Durdur", notice.actions.single().title)
        beat(6, bpm = 81)
        assertEquals(81, pushed().getInt("bpm"))
        assertTrue(pushed().getJSONArray("frames").length() >= 5)
        delivered("Günlük kayıt kapalı")
        assertEquals(1, portal.liveBatches.single().getInt("sequence"))
        assertTrue(pushed().getString("delivery").endsWith("ölçüm kabul edildi. Günlük kayıt kapalı; webde Günlük takip bölümünden açabilirsin."))

        portal.dailyLog = true
        beat(5)
        delivered("Günlük özet")
        assertEquals(2, portal.liveBatches[1].getInt("sequence"))
        assertTrue(pushed().getString("delivery").endsWith("Günlük özet kaydedildi."))

        portal.stop()
        beat(5)
        delivered("Son doğrulanan aktarım")
        assertTrue(pushed().getString("delivery").contains("saniye sonra yeniden denenecek (1/3)."))
        portal.start()
        beat(6)
        waitFor { portal.liveBatches.size == 3 }
        assertEquals(4, portal.liveBatches[2].getInt("sequence"))

        idle(16)
        assertEquals("RETRY_WAIT", pushed().getString("connection"))
        assertTrue(pushed().getString("status").startsWith("Saatten yeni ölçüm gelmiyor."))
        idle(2)
        assertEquals(2, shadowOf(sensor.device).bluetoothGatts.size)
        assertEquals("Seçtiğin saate yeniden bağlanılıyor (1/3)…", pushed().getString("status"))
    }

    @Test
    fun `stopping from the page, the notification or by withdrawing consent ends the session`() {
        stream()
        beat(6)
        waitFor { portal.liveBatches.size == 1 }
        page.stop()
        val session = portal.liveBatches[0].getString("sessionId")
        waitFor { portal.endedSessions[session] == 2 && shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals("Canlı aktarımı durdurdun.", pushed().getString("status"))
        assertEquals("Oturum kapalı. Yeni oturumu sen başlatabilirsin.", pushed().getString("progress"))
        assertFalse(pushed().getBoolean("active"))

        page.setConsent("PARKED", true)
        sensor.advertise()
        page.startScan()
        idle()
        page.selectDevice(0)
        assertTrue(pushed().getBoolean("active"))
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions.single().actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        assertFalse(pushed().getBoolean("active"))
        assertEquals("Bildirimden canlı aktarım durduruldu.", pushed().getString("status"))

        page.setConsent("PARKED", true)
        sensor.advertise()
        page.startScan()
        idle()
        page.selectDevice(0)
        page.setConsent("PARKED", false)
        assertFalse(pushed().getBoolean("active"))
        assertEquals("Aktarım izni kaldırıldı.", pushed().getString("status"))
        assertTrue(pushed().isNull("bpm"))
    }
}
