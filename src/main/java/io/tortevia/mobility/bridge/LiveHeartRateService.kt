/*
 * Runs a foreground service that finds a Bluetooth LE heart-rate sensor, subscribes to its
 * measurement notifications and uploads recent readings to a paired web account until the user or
 * a failed check stops it. A bound UI drives it through startScan, selectDevice, pair and
 * setConsent, reads its state as JSON through snapshot, and is told about changes through
 * onChanged. Scan results, GATT callbacks and timers are all posted to the main looper, so every
 * field is read and written on one thread. Once connect starts a session, a one-second ticker
 * checks permissions and session life, renews the wake lock, triggers reconnects and launches
 * uploads. stop tears everything down and sends a final ended message.
 */
package io.tortevia.mobility.bridge

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import android.os.SystemClock
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val HR_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")

private val HR_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

private val HR_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * There is one lock per process, so live uploads run one at a time.
 */
private val LIVE_UPLOAD_LOCK = Mutex()

/** Owns background heart-rate collection so uploads survive screen-off/navigation. */
class LiveHeartRateService : Service() {
    /**
     * Handed out by onBind so a client in the same process can call the service's public methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: LiveHeartRateService get() = this@LiveHeartRateService
    }

    /**
     * Set by the bound UI and invoked by notifyUi on the main thread after state changes.
     * onDestroy clears it so the service no longer calls into a UI that is gone.
     */
    var onChanged: (() -> Unit)? = null

    /**
     * The SupervisorJob keeps one failed pairing or upload coroutine from cancelling the ticker or
     * the others. Main.immediate runs their non-IO parts on the same thread as the Bluetooth
     * handlers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val binder = LocalBinder()
    /**
     * True while the UI reports itself shown. Scanning, connecting and live values in snapshot all
     * require it.
     */
    private var visible = false
    private var status = "Saatini ve hesabını bağlayarak başla."
    private var value = "— bpm"
    private var delivered = "Henüz web aktarımı yok."
    private var progress = "Ekran kapalıyken de sen durdurana kadar aktarım."
    private var scanEnabled = true
    private var scanLabel = "Saatleri tara"

    // Parked state, transfer consent and view state gate every scan, connection and upload.
    private val capturePolicy = LiveCapturePolicy()
    /**
     * Result text of the last pairing attempt, shown on the account card through snapshot.
     */
    private var accountMessage = ""
    /**
     * Set while a pairing request is in flight, so pair ignores repeated calls until it finishes.
     */
    private var busy = false

    /**
     * True between startScan and stopScan. Scan results arriving outside that window are dropped.
     */
    private var scanning = false
    private var scanner: BluetoothLeScanner? = null
    private var scan: ScanCallback? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Per-session model created in connect. Its counters, connection state and retry timing feed
     * the ticker, the uploads and snapshot.
     */
    private var flow: LiveSession? = null
    /**
     * The current upload coroutine. The ticker starts a new one only when this is null or no
     * longer active, so there is at most one upload per session.
     */
    private var sender: Job? = null
    private var ticker: Job? = null
    /**
     * Random id of the running session, or null when idle. Callbacks and coroutines compare it
     * with the id they captured to drop work from an older session.
     */
    private var session: String? = null
    /**
     * Vault token captured when the session began. permitted() stops the session if the stored
     * token no longer matches it.
     */
    private var token: String? = null
    /**
     * Upload counter for the session, reset in connect. Each upload takes the next value, and the
     * final ended message uses one past the last value.
     */
    private var sequence = 0
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * elapsedRealtime of the last wake-lock acquire, used by holdCpu to decide when to renew.
     */
    private var wakeRenewed = 0L

    /**
     * Main-looper handler. Binder-thread Bluetooth callbacks are posted here so they touch service
     * state on the main thread only.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val vault by lazy { Vault(this) }
    /**
     * Addresses already listed during the current scan. It filters duplicate advertisements and
     * caps the chooser at 20 devices.
     */
    private val found = mutableSetOf<String>()
    private var lastReading: HeartRateReading? = null
    /**
     * elapsedRealtime when lastReading arrived. snapshot hides the bpm once this is more than 15
     * seconds old.
     */
    private var lastReadingAt = 0L
    private var lastSuccess: String? = null
    /**
     * elapsedRealtime of the last accepted upload, reported by snapshot as an age in milliseconds.
     */
    private var lastSuccessElapsed: Long? = null

    // Chooser state, not a canonical truth
    private data class DeviceChoice(val device: BluetoothDevice, val label: String)
    /**
     * Devices offered to the UI. selectDevice indexes into this list, so clearing it makes earlier
     * indices resolve to nothing.
     */
    private val deviceChoices = mutableListOf<DeviceChoice>()
    /**
     * Device picked for the running session, reused when the ticker reopens GATT after a reconnect
     * wait.
     */
    private var selectedDevice: BluetoothDevice? = null

    // Recent readings for the live graph, at most one per second.
    private val measured = mutableListOf<LiveFrame>()

    /**
     * Read-through views of the capture policy, so every check sees its current answer.
     */
    private val parked: Boolean get() = capturePolicy.parked
    private val consent: Boolean get() = capturePolicy.consent

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * The notification channel must exist before connect posts the foreground notification. Low
     * importance keeps the ongoing notice silent, and private lockscreen visibility hides its
     * content on the lock screen.
     */
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL, "Saatten canlı aktarım", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Başlattığın aktarımı ekran kapalıyken sürdürür. Bildirimden durdurabilirsin."
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * The stop action from the notification ends the session and withdraws consent. Any other
     * start while no session is running removes the foreground state and stops the service, so a
     * stray start cannot leave a service with nothing to do. START_NOT_STICKY keeps the system
     * from recreating it without a session.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stop("Bildirimden canlı aktarım durduruldu.")
            capturePolicy.update(state = "UNKNOWN", allowed = false)
            notifyUi()
        } else if (session == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Background uploads depend on the ongoing notification. This requires notifications to be
     * enabled app-wide, the channel not switched to none, and, from API 33, the runtime
     * POST_NOTIFICATIONS grant, which does not exist on older releases.
     */
    fun notificationsAllowed(): Boolean {
        val manager = getSystemService(NotificationManager::class.java)
        return manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE &&
            (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Builds the ongoing foreground notification. Tapping it reopens the app's activity without
     * stacking a new copy, and its action sends ACTION_STOP back to this service.
     */
    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, ReadyDriverActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps this PendingIntent distinct from the open intent's request code 0.
        // FLAG_UPDATE_CURRENT refreshes the extras when it is rebuilt.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, LiveHeartRateService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_live_notification)
            .setContentTitle("Ready Driver · Aktarım açık")
            .setContentText("Ekran kapalıyken sürer. Durdurmak için bildirimi kullan.")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(Notification.Action.Builder(null, "Durdur", stop).build())
        // From API 31 the system may delay showing a foreground notification.
        // FOREGROUND_SERVICE_IMMEDIATE asks for it to appear at once.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Keeps the CPU awake for uploads with the screen off. Each acquire carries a 10-minute
     * timeout and is renewed once it is 5 minutes old. The ticker calls this every second, so a
     * lock taken at 0 ms is reacquired at 300000 ms and then runs until 900000 ms. The lock is
     * created lazily and is not reference-counted, so repeated acquires never need matching
     * releases.
     */
    private fun holdCpu() {
        val lock = wakeLock
            ?: getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tortevia:live-upload")
                .apply {
                    setReferenceCounted(false)
                    wakeLock = this
                }
        val now = SystemClock.elapsedRealtime()
        // Skips renewal while the lock is held and was acquired less than 5 minutes ago. A lock
        // that already timed out is acquired again at once.
        if (lock.isHeld && now - wakeRenewed < 5 * 60_000L) return
        lock.acquire(10 * 60_000L)
        wakeRenewed = now
    }

    /**
     * Drops the lock entirely, so the next holdCpu builds a fresh one.
     */
    private fun releaseCpu() {
        val lock = wakeLock
        if (lock?.isHeld == true) lock.release()
        wakeLock = null
    }

    private fun notifyUi() {
        onChanged?.invoke()
    }

    /**
     * Hiding the UI ends any scan and clears the chooser. Consent is withdrawn only when no
     * session is running, so a background upload keeps going after the screen is left.
     */
    fun setUiVisible(value: Boolean) {
        visible = value
        if (!value) {
            stopScan()
            deviceChoices.clear()
            // A hidden UI drops the chooser and, without a running session, the consent.
            capturePolicy.hide()
            if (session == null) capturePolicy.update(state = "UNKNOWN", allowed = false)
        }
    }

    /**
     * Leaving the parked state ends scanning and clears the chooser. Losing consent ends the
     * session, and stop handles the case where none is running.
     */
    fun setConsent(viewState: String, allowed: Boolean) {
        capturePolicy.update(viewState, allowed)
        if (!parked) {
            stopScan()
            deviceChoices.clear()
        }
        if (!consent) stop("Aktarım izni kaldırıldı.")
        notifyUi()
    }

    /**
     * An out-of-range or stale index does nothing. connect repeats every visibility, consent and
     * permission check.
     */
    fun selectDevice(index: Int) {
        deviceChoices.getOrNull(index)?.let { connect(it.device) }
    }

    /**
     * Exchanges a one-time web code for a device token kept in the vault. The code must be exactly
     * 24 lowercase hex characters before any request is sent. A 401 reply gets its own message;
     * every other failure gets a generic retry message.
     */
    fun pair(code: String) {
        if (busy || session != null) return
        if (!parked || !consent) {
            accountMessage = "Önce park durumunu ve aktarım iznini seç."
            return
        }
        if (!code.matches(Regex("[a-f0-9]{24}"))) {
            accountMessage = "Sitede oluşturduğun 24 karakterlik kodu gir."
            return
        }
        busy = true
        accountMessage = "Hesabınla eşleniyor…"
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api("pair", JSONObject().put("code", code))
                }
                vault.save(response.getString("token"))
                accountMessage = "Eşleme tamamlandı. Saatini bağlayabilirsin."
            } catch (exception: Exception) {
                accountMessage = if (exception is ApiFailure && exception.code == 401) {
                    "Kod geçersiz, kullanılmış veya süresi dolmuş. Webde yeni kod oluştur."
                } else {
                    "Eşleme tamamlanamadı. İnternetini kontrol et ve yeniden dene."
                }
            } finally {
                busy = false
                notifyUi()
            }
        }
    }

    /**
     * Builds the UI state on demand. The bpm is shown only while the UI is visible, live display
     * is allowed, a session runs, and the last reading is 0 to 15 s old and not flagged as no
     * contact. For example, a reading taken at 100000 ms shows at 114000 ms and is hidden at
     * 116000 ms. Graph frames are limited to the last 120 s under the same visibility rule.
     */
    fun snapshot(): JSONObject {
        val nowRealtime = SystemClock.elapsedRealtime()
        val current = lastReading
        val liveVisible = visible && capturePolicy.canDisplayLive && session != null &&
            current != null && nowRealtime - lastReadingAt in 0..15_000L &&
            current.contact != false
        return JSONObject()
            .put("linked", vault.token() != null)
            .put("parked", parked)
            .put("consent", consent)
            .put("busy", busy)
            .put("viewState", capturePolicy.viewState)
            .put("active", session != null)
            .put("scanning", scanning)
            .put("scanEnabled", scanEnabled)
            .put("scanLabel", scanLabel)
            .put("status", status)
            .put("delivery", delivered)
            .put("progress", progress)
            .put("accountMessage", accountMessage)
            .put("bpm", if (liveVisible) current!!.bpm else JSONObject.NULL)
            .put("accepted", flow?.acceptedSamples ?: 0)
            .put("received", flow?.receivedSamples ?: 0)
            .put("lastSuccess", lastSuccess ?: JSONObject.NULL)
            .put("elapsedSeconds", flow?.elapsedMs(nowRealtime)?.div(1_000L) ?: 0L)
            .put("lastAcceptedAgeMs", lastSuccessElapsed?.let { nowRealtime - it } ?: JSONObject.NULL)
            .put("uploadFailures", flow?.uploadFailures ?: 0)
            .put("connection", flow?.connection?.name ?: "STOPPED")
            .put("devices", JSONArray(deviceChoices.mapIndexed { index, device ->
                JSONObject().put("index", index).put("name", device.label)
            }))
            .put("frames", JSONArray(
                if (visible && capturePolicy.canDisplayLive) {
                    // Drops frames older than 2 minutes by elapsed time, while each frame sent to
                    // the UI carries its wall-clock time.
                    measured
                    .filter { nowRealtime - it.elapsedMs <= 120_000L }
                    .map { JSONObject().put("bpm", it.reading.bpm).put("at", it.wallTimeMs) }
                } else emptyList(),
            ))
    }

    /**
     * Always false below API 31, where the separate scan and connect permissions do not exist.
     * startScan therefore reports the version requirement before asking for permissions.
     */
    fun hasPermissions(): Boolean = Build.VERSION.SDK_INT >= 31 &&
        checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Sets the user-facing status line and pushes it to the UI.
     */
    fun explain(message: String) {
        status = message
        notifyUi()
    }

    /**
     * Checks run in a fixed order so the user sees the first missing step: visible UI with no
     * session or scan, Android 12 or later, parked with consent, a paired account, nearby-device
     * permissions, then Bluetooth on. The scan filters on the heart-rate service UUID in
     * low-latency mode and ends itself after 15 seconds.
     */
    fun startScan() {
        if (!visible || session != null || scanning) return
        if (Build.VERSION.SDK_INT < 31) {
            explain("Canlı Bluetooth pilotu Android 12 veya üzerini gerektiriyor.")
            return
        }
        if (!parked || !consent) {
            explain("Önce park ve canlı aktarım onayını seç.")
            return
        }
        if (vault.token() == null) {
            explain("Aşağıdaki hesap kartından telefonunu web hesabınla eşle.")
            return
        }
        if (!hasPermissions()) {
            explain("Yakındaki cihazlar izni gerekiyor.")
            return
        }
        try {
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter
            if (adapter == null || !adapter.isEnabled) {
                explain("Telefonun Bluetooth bağlantısını aç.")
                return
            }
            found.clear()
            deviceChoices.clear()
            value = "— bpm"
            scanner = adapter.bluetoothLeScanner
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    handler.post {
                        // Results can still arrive after the scan was stopped or replaced.
                        // Comparing with the current callback discards them.
                        if (scan !== this || !scanning) return@post
                        try {
                            // Keeps the first 20 distinct addresses. Set.add returns false for an
                            // address already listed.
                            if (found.size >= 20 || !found.add(result.device.address)) return@post
                            // Prefers the advertised name, then the cached device name. The label
                            // ends with the last 5 characters of the address so devices with the
                            // same name can be told apart.
                            val name = result.scanRecord?.deviceName ?: result.device.name ?: "Adsız nabız sensörü"
                            deviceChoices.add(DeviceChoice(result.device, "$name · ${result.device.address.takeLast(5)}"))
                        } catch (_: SecurityException) {
                            stop("Bluetooth izni kaldırıldı.")
                        }
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    handler.post {
                        // Reports the failure only if this callback is still the active scan.
                        if (scan === this) stop("Tarama başlatılamadı. Bluetooth'u kontrol edip yeniden dene.")
                    }
                }
            }
            // Callback and flags are set before startScan, so a result delivered immediately
            // passes the check in onScanResult.
            scan = callback
            scanning = true
            scanEnabled = false
            scanLabel = "Saatler aranıyor…"
            scanner?.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(HR_SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            status = "Nabız yayını yapan saatler aranıyor…"
            // The 15-second timeout acts only if the same scan is still current, so a scan
            // replaced or stopped earlier is left alone. The resulting message depends on whether
            // any device was found.
            handler.postDelayed({ if (scan === callback) { stopScan(); status = if (found.isEmpty()) "Saat bulunamadı. Saatte nabız yayını açık olsun; başka bir uygulama bağlıysa bağlantısını kapatıp tekrar tara." else "Listeden kendi saatini seç." } }, 15_000L)
        } catch (_: Exception) {
            stop("Bluetooth taraması başlatılamadı.")
        }
    }

    /**
     * Stopping is best effort. The scan controls are re-enabled only when no session is running,
     * otherwise the label shows that a device is chosen.
     */
    private fun stopScan() {
        try { val current = scan; if (current != null) scanner?.stopScan(current) } catch (_: Exception) {}
        scanning = false
        scan = null
        scanner = null
        scanEnabled = session == null
        scanLabel = if (session == null) "Saatleri tara" else "Saat seçildi"
    }

    /**
     * Starts a session for the chosen device. The session id is assigned before
     * startForegroundService, so the onStartCommand this triggers sees a running session and does
     * not stop the service. startForeground follows at once with the connected-device type, then
     * the wake lock is taken. Any failure there stops the session before GATT is opened.
     */
    private fun connect(device: BluetoothDevice) {
        if (!visible || session != null || !parked || !consent || !hasPermissions()) return
        if (!notificationsAllowed()) {
            explain("Arka plan aktarımı için Ready Driver bildirim iznini aç.")
            return
        }
        val paired = vault.token() ?: return
        // The capture policy can refuse to start a session; in that case nothing has been changed
        // yet.
        if (!capturePolicy.begin()) return
        stopScan()

        deviceChoices.clear()
        val newSession = UUID.randomUUID().toString()
        session = newSession
        token = paired
        sequence = 0
        selectedDevice = device
        flow = LiveSession(SystemClock.elapsedRealtime())
        lastSuccess = null
        lastSuccessElapsed = null
        scanEnabled = false
        status = "Saate bağlanılıyor…"
        delivered = "İlk ölçüm bekleniyor."
        scanLabel = "Saat seçildi"
        notifyUi()
        try {
            startForegroundService(Intent(this, LiveHeartRateService::class.java).setAction(ACTION_START))
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            holdCpu()
        } catch (_: Exception) {
            stop("Arka plan aktarımı başlatılamadı. Uygulamayı açıp bildirim ve Bluetooth izinlerini kontrol et.")
            return
        }

        openGatt(newSession, device)
        // openGatt may already have stopped the session, for example when Bluetooth is off; no
        // ticker is started for it then.
        if (session != newSession) return
        // Once per second while this session lasts. The session id is checked again after every
        // step because stop, retryConnection and openGatt can end the session partway through a
        // tick.
        ticker = scope.launch {
            while (session == newSession) {
                delay(1_000L)
                val model = flow ?: break
                val now = SystemClock.elapsedRealtime()
                if (!permitted()) {
                    stop("Aktarım veya cihaz izni değişti. Aktarım durduruldu.")
                    break
                }
                if (!model.activeAt(now)) {
                    stop("Canlı aktarım oturumu kapandı.")
                    break
                }
                holdCpu()
                // Elapsed time as m:ss, for example 125 seconds gives 2:05.
                val seconds = model.elapsedMs(now) / 1_000L
                progress = "Geçen ${seconds / 60L}:${(seconds % 60L).toString().padStart(2, '0')} · Alınan ${model.receivedSamples} · Sunucu yanıtıyla doğrulanan ${model.acceptedSamples} ölçüm"
                // Missing notifications close GATT and schedule a reconnect. A later tick reopens
                // the connection once beginRetry reports the wait is over.
                if (model.needsReconnect(now)) retryConnection("Saatten yeni ölçüm gelmiyor.")
                if (session != newSession) break
                if (model.beginRetry(now)) {
                    val retryDevice = selectedDevice ?: break
                    status = "Seçtiğin saate yeniden bağlanılıyor (${model.reconnects}/3)…"
                    openGatt(newSession, retryDevice)
                }
                // Launches a new upload only when no earlier one is still running.
                if (session == newSession && (sender == null || sender?.isActive == false)) sendFrames(newSession, paired, model)
                if (session != newSession) break
            }
        }
    }

    /**
     * Besides policy and runtime permissions, the stored token must still equal the one the
     * session began with, so re-pairing or unpairing mid-session ends it.
     */
    private fun permitted(): Boolean = capturePolicy.captureAllowed &&
        hasPermissions() && notificationsAllowed() && vault.token() == token

    /**
     * Clears the field first, so callbacks from the old connection fail the gatt identity check in
     * current().
     */
    private fun closeGatt() {
        val previous = gatt
        gatt = null
        try { previous?.disconnect() } catch (_: Exception) {}
        try { previous?.close() } catch (_: Exception) {}
    }

    /**
     * Drops the connection and the live values, then asks the session model for a reconnect slot.
     * It returns early while already waiting, so repeated disconnect callbacks count as a single
     * attempt. A refused slot or a lost permission ends the session.
     */
    private fun retryConnection(reason: String) {
        val model = flow ?: return
        if (model.connection == LiveConnection.RETRY_WAIT) return
        closeGatt()
        value = "— bpm"
        lastReading = null
        measured.clear()
        if (!permitted()) {
            stop("Aktarım veya cihaz izni değişti. Aktarım durduruldu.")
            return
        }
        if (!model.planReconnect(SystemClock.elapsedRealtime())) {
            stop("Saate yeniden bağlanılamadı. Yayını kontrol edip tekrar tara.")
            return
        }
        status = "$reason Seçtiğin saat için yeniden deneme bekleniyor (${model.reconnects}/3)."
    }

    /**
     * Opens a fresh LE connection for the given session and closes any previous one first. It does
     * nothing once the session has changed, a permission is gone, or the session model says it is
     * no longer active.
     */
    private fun openGatt(id: String, device: BluetoothDevice) {
        if (session != id || !permitted() || flow?.activeAt(SystemClock.elapsedRealtime()) != true) return
        closeGatt()
        val callback = object : BluetoothGattCallback() {
            // Each callback acts only if it belongs to the current session's current GATT and
            // capture is still permitted. This drops events from replaced connections.
            private fun current(g: BluetoothGatt) = session == id && gatt === g && permitted()

            override fun onConnectionStateChange(g: BluetoothGatt, code: Int, state: Int) {
                handler.post {
                    if (!current(g)) return@post
                    // Any error status or a disconnect counts as a lost link and goes through the
                    // reconnect path.
                    if (code != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
                        retryConnection("Saat bağlantısı kesildi.")
                        return@post
                    }
                    try {
                        if (state == BluetoothProfile.STATE_CONNECTED && !g.discoverServices()) {
                            retryConnection("Saatin nabız servisi okunamadı.")
                        }
                    } catch (_: Exception) {
                        stop("Bluetooth izni veya bağlantısı kesildi.")
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, code: Int) {
                handler.post {
                    if (!current(g)) return@post
                    try {
                        val characteristic = g.getService(HR_SERVICE)?.getCharacteristic(HR_MEASUREMENT)
                        val descriptor = characteristic?.getDescriptor(HR_CCCD)
                        // Continues only when the heart-rate measurement characteristic exists,
                        // supports notify, has its client configuration descriptor, and local
                        // notifications could be enabled. A device failing any of these is
                        // rejected without a retry.
                        if (code != BluetoothGatt.GATT_SUCCESS || characteristic == null || descriptor == null ||
                            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0 ||
                            !g.setCharacteristicNotification(characteristic, true)
                        ) {
                            stop("Bu cihaz standart nabız yayını sağlamadı.")
                            return@post
                        }
                        // API 33 writeDescriptor takes the value and returns a status code.
                        // Earlier releases take the value set on the descriptor and return a
                        // Boolean.
                        val started = if (Build.VERSION.SDK_INT >= 33) {
                            g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                                BluetoothStatusCodes.SUCCESS
                        } else {
                            @Suppress("DEPRECATION")
                            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            @Suppress("DEPRECATION")
                            g.writeDescriptor(descriptor)
                        }
                        if (!started) stop("Nabız bildirimleri başlatılamadı.")
                    } catch (_: Exception) { stop("Nabız yayınına abone olunamadı.") }
                }
            }

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, code: Int) {
                handler.post {
                    if (!current(g)) return@post
                    // On a successful write, the status waits for a first reading unless readings
                    // are already streaming.
                    if (code != BluetoothGatt.GATT_SUCCESS) stop("Saat nabız yayınını kabul etmedi.") else if (flow?.connection != LiveConnection.STREAMING) status = "Bağlı. Gerçek nabız ölçümü bekleniyor…"
                }
            }

            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, bytes: ByteArray) {
                // Copies the bytes before posting, so the main thread works on its own array.
                if (ch.uuid == HR_MEASUREMENT) frame(g, bytes.copyOf())
            }

            @Deprecated("Android 12 callback")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
                // Handled only below API 33, where the three-argument callback is not delivered.
                // The characteristic's value is copied because it can change with the next
                // notification.
                if (Build.VERSION.SDK_INT < 33 && ch.uuid == HR_MEASUREMENT) ch.value?.copyOf()?.let { frame(g, it) }
            }

            // Decodes one notification on the main thread. Undecodable payloads and readings the
            // session model refuses are dropped. Graph points are kept only with contact not
            // reported as false, at most one per second, and capped at 120, which covers about the
            // last 2 minutes.
            private fun frame(g: BluetoothGatt, bytes: ByteArray) {
                handler.post {
                    if (!current(g)) return@post
                    val reading = decodeHeartRate(bytes) ?: return@post
                    val model = flow ?: return@post
                    if (!model.receive(SystemClock.elapsedRealtime(), System.currentTimeMillis(), reading)) return@post
                    lastReading = reading
                    lastReadingAt = SystemClock.elapsedRealtime()
                    if (reading.contact != false) {
                        val last = measured.lastOrNull()
                        if (last == null || SystemClock.elapsedRealtime() - last.elapsedMs >= 1_000L) {
                            measured.add(LiveFrame(System.currentTimeMillis(), SystemClock.elapsedRealtime(), reading))
                            while (measured.size > 120) measured.removeAt(0)
                        }
                    }
                    // A reading that reports no contact clears the displayed value. A null contact
                    // still shows the bpm.
                    value = if (reading.contact == false) "— bpm" else "${reading.bpm} bpm"
                    status = when (reading.contact) {
                        true -> "Saatten nabız alınıyor · temas bildiriliyor."
                        false -> "Saat temas bildirmiyor. Bileğindeki yerleşimini kontrol et."
                        null -> "Saatten nabız alınıyor · temas bilgisi sağlanmıyor."
                    }
                }
            }
        }
        try {
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter
            if (adapter == null || !adapter.isEnabled) {
                stop("Bluetooth kapalı. Açıp yeni bir oturum başlatabilirsin.")
                return
            }
            // autoConnect is false, so this is a direct connection attempt. A null result or an
            // exception goes to the reconnect path, while a SecurityException means the permission
            // was revoked and ends the session.
            gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
            if (gatt == null) retryConnection("Saat bağlantısı kurulamadı.")
        } catch (_: SecurityException) {
            stop("Bluetooth izni kaldırıldı.")
        } catch (_: Exception) {
            retryConnection("Saate bağlantı kurulamadı.")
        }
    }

    /**
     * Takes the pending frames from the session model and uploads them under the shared upload
     * lock on the IO dispatcher. Inside the lock, frames are filtered for freshness again, because
     * the lock may have been held by an earlier request. A reply without accepted=true is treated
     * as a failure. The sequence number and view state are captured on the main thread before
     * launching.
     */
    private fun sendFrames(id: String, paired: String, model: LiveSession) {
        if (session != id || !permitted()) return
        val pending = model.takeFreshFrames(SystemClock.elapsedRealtime(), System.currentTimeMillis())
        if (pending.isEmpty()) return
        val seq = ++sequence
        val viewState = capturePolicy.viewState
        sender = scope.launch {
            try {
                val summary = withContext(Dispatchers.IO) {
                    LIVE_UPLOAD_LOCK.withLock {
                        coroutineContext.ensureActive()
                        val fresh = freshLiveFrames(pending, SystemClock.elapsedRealtime(), System.currentTimeMillis())
                        if (fresh.isEmpty()) return@withLock null
                        val frames = fresh.map { JSONObject()
                            .put("at", Instant.ofEpochMilli(it.wallTimeMs).toString())
                            .put("bpm", it.reading.bpm)
                            .put("contact", it.reading.contact ?: JSONObject.NULL)
                        }
                        val ack = api(
                            "live-heart-rate",
                            JSONObject().put("sessionId", id).put("sequence", seq).put("captureMode", "background").put("startedParked", true).put("viewState", viewState).put("consent", true).put("frames", JSONArray(frames)),
                            paired,
                            5_000,
                            5_000,
                        )
                        if (!ack.optBoolean("accepted", false)) throw IllegalStateException("INVALID_ACK")
                        Triple(fresh.size, ack.optBoolean("summaryStored", false), ack.optBoolean("recordingEnabled", false))
                    }
                }
                // A result that arrives after the session ended or lost permission is discarded
                // without touching the display.
                if (session != id || !permitted()) return@launch
                if (summary == null) {
                    delivered = "Bekleyen ölçümler eskidiği için gönderilmedi. Güncel ölçüm bekleniyor."
                    return@launch
                }
                // Only server-confirmed frame counts are reported as accepted. The second and
                // third flags of the result choose the daily-summary message.
                model.uploadSucceeded(SystemClock.elapsedRealtime(), summary.first)
                lastSuccess = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.now())
                lastSuccessElapsed = SystemClock.elapsedRealtime()
                delivered = "Son aktarım: $lastSuccess · ${summary.first} ölçüm kabul edildi. " +
                    when {
                        summary.second -> "Günlük özet kaydedildi."
                        summary.third -> "Günlük kayıt açık; kayda uygun yeni ölçüm bekleniyor."
                        else -> "Günlük kayıt kapalı; webde Günlük takip bölümünden açabilirsin."
                    }
            } catch (_: CancellationException) {
                // A cancelled upload leaves the delivery state untouched.
            } catch (exception: Exception) {
                if (session == id) {
                    if (!permitted()) {
                        stop("Aktarım izni kaldırıldı.")
                        return@launch
                    }
                    // SSLException is a subclass of IOException, so it is singled out first to
                    // keep TLS errors from being retried as network errors.
                    val tlsFailure = exception is SSLException
                    // Retries network errors, 408, 429 and 5xx replies. Every other status ends
                    // the session with a message tied to its code.
                    val retry = !tlsFailure && when {
                        exception is IOException -> true
                        exception is ApiFailure -> exception.code == 408 || exception.code == 429 || exception.code in 500..599
                        else -> false
                    }
                    // The model decides whether another attempt is allowed and passes on whether
                    // the server asked to slow down.
                    if (model.uploadFailed(SystemClock.elapsedRealtime(), retry, exception is ApiFailure && exception.code == 429)) {
                        // Rounds the wait up to whole seconds, at least 1. For example, 1500 ms
                        // gives (1500+999)/1000 = 2.
                        val seconds = ((model.nextUploadAt - SystemClock.elapsedRealtime() + 999L) / 1_000L).coerceAtLeast(1L)
                        delivered = "Son doğrulanan aktarım: ${lastSuccess ?: "henüz yok"}. Güncel ölçümlerle $seconds saniye sonra yeniden denenecek (${model.uploadFailures}/3)."
                    } else stop(when {
                        exception is ApiFailure && exception.code == 401 -> "Telefon eşlemesi geçersiz. Hesap kartına webden yeni kod gir."
                        exception is ApiFailure && exception.code in listOf(403, 423) -> "Sunucu arka plan aktarım iznini kabul etmedi. Aktarım iznini ve uygulama sürümünü kontrol et."
                        exception is ApiFailure && exception.code == 400 -> "Ölçüm sunucu tarafından kabul edilmedi. Telefonun tarih ve saatini kontrol edip yeniden dene."
                        tlsFailure -> "Güvenli sunucu bağlantısı kurulamadı. Aktarım durduruldu."
                        else -> "Sunucuya ulaşılamadı. İnterneti kontrol edip yeni oturum başlatabilirsin."
                    })
                }
            }
        }
    }

    /**
     * Ends any session and returns the service to idle; it is safe to call when nothing is
     * running. The id, token and next sequence are captured before clearing so a final ended
     * message can still be sent. That message goes through the same upload lock, so it cannot
     * overtake an upload already in progress. Foreground state is removed only if no new session
     * started while it was sending.
     */
    fun stop(message: String) {
        capturePolicy.stop()
        val finishSession = session
        val finishToken = token
        // One past the last upload's sequence, so the server sees the ended message after every
        // frame batch.
        val finalSequence = sequence + 1
        measured.clear()
        lastReading = null
        lastReadingAt = 0L
        session = null
        token = null
        flow?.stop()
        flow = null
        selectedDevice = null
        lastSuccess = null
        lastSuccessElapsed = null
        // The ticker is cancelled before the upload, so no new upload starts while teardown runs.
        ticker?.cancel()
        ticker = null
        sender?.cancel()
        sender = null
        stopScan()
        deviceChoices.clear()
        closeGatt()
        releaseCpu()
        value = "— bpm"
        status = message
        delivered = "Canlı değerler temizlendi. Webdeki değerler en geç 20 saniyede kapanır."
        progress = "Oturum kapalı. Yeni oturumu sen başlatabilirsin."
        if (visible) notifyUi()
        if (finishSession != null && finishToken != null) {
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        LIVE_UPLOAD_LOCK.withLock {
                            api(
                                "live-heart-rate",
                                JSONObject().put("sessionId", finishSession).put("sequence", finalSequence).put("ended", true),
                                finishToken,
                                5_000,
                                5_000,
                            )
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    if (session == null) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        } else if (session == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Releases Bluetooth, the wake lock and coroutines without sending an ended message. Removing
     * handler callbacks cancels the pending scan timeout and any queued Bluetooth events.
     */
    override fun onDestroy() {
        onChanged = null
        stopScan()
        closeGatt()
        flow?.stop()
        session = null
        token = null
        measured.clear()
        deviceChoices.clear()
        lastReading = null
        releaseCpu()
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Start action used by connect when promoting itself to a foreground service.
         */
        const val ACTION_START = "io.tortevia.mobility.bridge.LIVE_START"
        /**
         * Sent by the notification's stop action and handled in onStartCommand.
         */
        const val ACTION_STOP = "io.tortevia.mobility.bridge.LIVE_STOP"
        /**
         * Channel id shared by onCreate, the notification builder and notificationsAllowed.
         */
        private const val CHANNEL = "live-heart-rate"
        private const val NOTIFICATION_ID = 124
    }
}
