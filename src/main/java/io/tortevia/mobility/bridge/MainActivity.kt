/*
 * Builds a single screen through PilotUi with cards for live heart rate, phone pairing, Health
 * Connect history, an optional chest sensor and privacy. Pairing sends a code to api("pair") and
 * keeps the returned token in Vault, and whether a token exists decides which pairing controls
 * refreshConnection shows. Most actions first pass allowed(), which needs both checkboxes ticked,
 * and then run inside runAction. runAction lets only one action run at a time, shows the action's
 * returned string or a mapped error in status, and refreshes the pairing controls afterwards. Two
 * permission launchers handle read access and background access, and background work is scheduled
 * only from the second launcher's result.
 */
package io.tortevia.mobility.bridge

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  /**
   * Created on first use rather than at construction, so the Vault gets an activity that already
   * exists as its context.
   */
  private val vault by lazy { Vault(this) }
  /**
   * The views below are assigned in onCreate, and reading any of them earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var ui: PilotUi
  private lateinit var status: TextView
  private lateinit var connection: TextView
  private lateinit var pairArea: LinearLayout
  private lateinit var pairButton: Button
  private lateinit var changePairing: Button
  private lateinit var code: EditText
  private lateinit var parked: CheckBox
  private lateinit var consent: CheckBox
  /**
   * True while a runAction coroutine is running. It is read and written only from main-thread
   * callbacks and lifecycleScope coroutines, so it needs no locking.
   */
  private var busy = false

  /**
   * Registered as a field initializer because activity result launchers must be registered before
   * the activity starts. Receiving any one of READ_PERMISSIONS counts as success, so a partial
   * grant still shows the saved message.
   */
  private val permissions =
    registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
      status.text = if (granted.any { it in READ_PERMISSIONS }) {
        "Seçtiğin izinler kaydedildi. Şimdi aktarımı başlatabilirsin."
      } else {
        "Veri okuma izni verilmedi."
      }
    }

  /**
   * The checkboxes and the token are checked again when the result arrives, not taken from when
   * the dialog was opened. For example, if BG_PERMISSION is granted but the parked box has since
   * been unticked, nothing is scheduled.
   */
  private val background =
    registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
      val approved = BG_PERMISSION in granted &&
        consent.isChecked &&
        parked.isChecked &&
        vault.token() != null
      if (approved) {
        schedule(this)
        status.text = "Otomatik aktarım açık. Android uygun olduğunda yaklaşık saatlik çalışır."
      } else {
        status.text = "Arka plan aktarımı açılmadı. Elle aktarım kullanabilirsin."
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ui = PilotUi(this)

    ui.eyebrow(ui.content, "PULSEBRIDGE BAĞLANTI")
    ui.title(
      "Saatinle bağlantıda.",
      "Ölçümlerini kişisel alanına taşı. Her bağlantı senin kontrolünde.",
    )

    val live = ui.card(tinted = true)
    ui.section(live, "watch", "Canlı nabız", "SAATİNDEN, ŞİMDİ")
    ui.text(live, "Saatinde nabız yayınını aç. Bağlantıyı başlat ve kendi saatini seç.")
    ui.button(live, "Canlı nabız bağlantısını aç  →", primary = true) {
      startActivity(Intent(this, LiveHeartRateActivity::class.java))
    }
    ui.text(live, "Bluetooth yayını · Ekran kapalıyken de aktarım", size = 11f).apply {
      setPadding(0, ui.dp(12), 0, 0)
    }

    val pairCard = ui.card()
    ui.section(pairCard, "phone", "Telefon eşlemesi")
    // Starts empty, and refreshConnection fills it once every view below exists.
    connection = ui.text(pairCard, "")
    // Holds only the code field, so it can be hidden as one unit while a token is stored.
    pairArea = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    pairCard.addView(pairArea)
    code = ui.field(pairArea)
    parked = ui.check(pairCard, "Güvenli park durumundayım.")
    consent = ui.check(
      pairCard,
      "Veri açıklamasını okudum; seçtiğim sağlık verilerinin kişisel hesabıma aktarılmasına izin veriyorum.",
    )
    ui.disclosure(
      pairCard,
      "Veri aktarımı açıklaması",
      """
        Bu pilot uygulama, izin verdiğin Health Connect kaynaklarındaki son 7 günlük adım, nabız, dinlenik nabız ve uyku oturumlarını yalnız pulsebridge.example üzerindeki eşlediğin kişisel hesaba gönderir. Huawei, Samsung veya Xiaomi gibi markalar ancak Health Connect'e yazdıkları ölçümlerle kullanılabilir. Doğrudan üretici bağlantısı değildir.

        Sunucu Hostinger Litvanya altyapısındadır. Aktarım HTTPS ile korunur; sunucu yöneticileri depolanan verilere erişebilir. Bu pilotta sunucu diskleri uygulama tarafından şifrelenmez. Veriler reklam veya analitik servisine gönderilmez.

        Telefon anahtarı Android Keystore ile korunur. Sağlık kayıtları telefonda uygulamanın kendi dosyalarına yazılmaz. İzinleri Health Connect'ten kaldırabilir, otomatik aktarımı durdurabilir veya web hesabından telefon bağlantısını iptal edebilirsin. Bunlar daha önce yüklenmiş kayıtları silmez; kayıt silme talebi proje yöneticisi tarafından uygulanır. Health Connect'ten silinen kayıtlar sunucudan otomatik silinmez.

        Saatlik aktarım hedeflenir; Android pil ve arka plan kısıtlamaları nedeniyle kesin zaman veya kesintisiz senkronizasyon garanti edilmez. Bu uygulama tıbbi tanı veya sürüş uygunluğu kararı vermez. Kurulumu ve eşlemeyi yalnız güvenli park durumunda yap.

        Canlı nabız aktarımı ayrı onayla parkta başlatılır; hareket hâlinde veya ekran kapalıyken de sürebilir. Hareket seçimi canlı nabız ve grafiği açık bırakır; bağlantı ayarları parkta kullanılır. Uygulamadaki ya da bildirimdeki Durdur düğmesi ve aktarım iznini kaldırma işlemi kaydı durdurur. Gerçek araç hareketi otomatik ölçülmez. Webde ayrıca günlük kayıt izni açıksa oturum özetleri saklanır; bu özetler webden indirilebilir ve silinebilir.
      """.trimIndent(),
    )
    // The live region makes screen readers announce each later status update without moving focus.
    status = ui.text(
      pairCard,
      if (vault.token() == null) "Eşleme için kodunu ve izinlerini kontrol et." else "Aktarım için izinlerini kontrol et.",
      size = 13f,
    ).apply {
      accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
      setPadding(0, ui.dp(14), 0, 0)
    }
    pairButton = ui.button(pairCard, "Hesabımla eşle", primary = true) {
      if (allowed(pairCard)) runAction {
        val enteredCode = code.text.toString().trim()
        // The trimmed code must be exactly 24 lowercase hex characters. Uppercase letters or a
        // 23-character code fail here and are reported through the INVALID_CODE message.
        if (!Regex("[a-f0-9]{24}").matches(enteredCode)) throw IllegalStateException("INVALID_CODE")
        // The network call runs on the IO dispatcher. If the response has no "token", getString
        // throws and runAction shows the generic failure text.
        val response = withContext(Dispatchers.IO) { api("pair", JSONObject().put("code", enteredCode)) }
        vault.save(response.getString("token"))
        code.text.clear()
        "Eşleme tamamlandı. Canlı nabza bağlanabilir veya Health Connect izinlerini seçebilirsin."
      }
    }
    // The stored token is kept, and only the entry controls are shown again. After any runAction
    // finishes, refreshConnection hides them again if a token still exists.
    changePairing = ui.button(pairCard, "Başka bir kodla eşle") {
      pairArea.visibility = View.VISIBLE
      pairButton.visibility = View.VISIBLE
      changePairing.visibility = View.GONE
    }

    val health = ui.card()
    ui.section(health, "history", "Sağlık geçmişi", "HEALTH CONNECT")
    ui.text(
      health,
      "Son 7 günlük adım, uyku ve nabız kayıtlarını aktar. Yalnız Sağlık Bağlantısı'nda bulunan, izin verdiğin veriler okunur.",
    )
    ui.button(health, "Sağlık verisi izinlerini seç") {
      if (allowed(pairCard)) {
        // The SDK availability is checked first, so the permission contract is launched only when
        // Health Connect can serve it.
        if (HealthConnectClient.getSdkStatus(this) != HealthConnectClient.SDK_AVAILABLE) {
          status.text = "Health Connect kullanılamıyor. Telefonundaki Sağlık Bağlantısı uygulamasını kontrol et."
          ui.reveal(pairCard)
        } else {
          permissions.launch(READ_PERMISSIONS)
        }
      }
    }
    ui.button(health, "Şimdi aktar", primary = true) {
      if (allowed(pairCard)) runAction {
        // The sync runs off the main thread. The value returned is the count of records it
        // reports, and 0 picks the no-records message.
        val count = withContext(Dispatchers.IO) { HealthSync(this@MainActivity).sync(background = false) }
        if (count == 0) {
          "Health Connect içinde izin verilen alanlarda son 7 güne ait kayıt bulunamadı. Ölçümleri yalnız Huawei Health'te görüyorsan önce Health Connect'e aktarılmaları gerekir; eşleme kodunu yeniden girmen gerekmez."
        } else {
          "$count kayıt sunucu kuyruğuna kabul edildi. Grafikler işlendikten sonra sitede görünür."
        }
      }
    }
    ui.button(health, "Otomatik aktarımı aç") {
      // The checkbox gate runs outside runAction, so a refusal leaves busy untouched.
      if (!allowed(pairCard)) return@button
      runAction {
        // Thrown inside runAction so that the NOT_PAIRED mapping turns it into a message.
        if (vault.token() == null) throw IllegalStateException("NOT_PAIRED")
        val client = HealthConnectClient.getOrCreate(this)
        if (client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) != HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) {
          "Bu telefonda arka planda okuma desteklenmiyor. Uygulamayı açıp Şimdi aktar seçeneğini kullan."
        } else {
          // The string returned below appears at once. The background launcher's callback later
          // replaces it with the final result.
          background.launch(setOf(BG_PERMISSION))
          "Arka plan iznini telefon ekranında seç."
        }
      }
    }
    // This is not gated by allowed(), so stopping works even with the boxes unticked. It clears
    // the "auto" flag and cancels the unique WORK job but keeps the pairing token.
    ui.button(health, "Otomatik aktarımı durdur") {
      getSharedPreferences("bridge-status", MODE_PRIVATE).edit().putBoolean("auto", false).apply()
      WorkManager.getInstance(this).cancelUniqueWork(WORK)
      status.text = "Otomatik aktarım durduruldu. Önceki kayıtlar silinmedi."
      ui.reveal(pairCard)
    }
    ui.text(
      health,
      "Saatlik aktarım hedeflenir; zamanlamayı Android belirler. Canlı Bluetooth oturumu bu seçenekten ayrıdır.",
      size = 12f,
    ).apply { setPadding(0, ui.dp(12), 0, 0) }

    val polar = ui.card()
    ui.section(polar, "pulse", "Polar H10", "İSTEĞE BAĞLI EK SENSÖR")
    ui.text(polar, "H10 göğüs sensörün varsa ayrı bir ölçüm başlatabilirsin. Huawei ve Apple Watch bu bağlantıyı kullanmaz.")
    ui.button(polar, "H10 seçeneklerini aç") { PolarFeature.open(this) }

    val privacy = ui.card()
    ui.section(privacy, "shield", "Önce gizlilik.")
    ui.text(
      privacy,
      "İzinlerini sen seçersin. Apple Watch bağlantısı bu Android pilotunda bulunmaz. Ölçümler tıbbi tanı veya sürüş uygunluğu kararı vermez.",
      size = 13f,
    )
    ui.button(privacy, "Gizlilik ve veri kullanımı") { startActivity(Intent(this, PrivacyActivity::class.java)) }
    ui.button(privacy, "Telefon bağlantısını kaldır", danger = true) {
      runAction {
        // Automatic transfer is stopped before the server call, so no scheduled job runs with a
        // token that is about to be removed.
        getSharedPreferences("bridge-status", MODE_PRIVATE).edit().putBoolean("auto", false).apply()
        WorkManager.getInstance(this).cancelUniqueWork(WORK)
        val token = vault.token()
        // With no token there is nothing to revoke on the server, so it counts as deleted. Any
        // exception from the disconnect call only sets deleted to false.
        val deleted = if (token == null) true else {
          try {
            withContext(Dispatchers.IO) { api("disconnect", JSONObject(), token) }
            true
          } catch (_: Exception) { false }
        }
        // The local key is cleared whether or not the server could be reached. The second message
        // asks the user to revoke the link on the website.
        vault.clear()
        if (deleted) "Telefon bağlantısı kaldırıldı. Önceki kayıtlar silinmedi."
        else "Telefon anahtarı silindi. Sunucuya ulaşılamadı; siteden Telefon bağlantısını iptal et seçeneğini de kullan."
      }
    }

    // Called only after all pairing views exist, so its visibility settings apply to real views.
    refreshConnection()
    ui.footer()
    ui.show()
  }

  override fun onResume() {
    super.onResume()
    // Re-reads the token on every return to the screen, so the pairing controls match the current
    // Vault state.
    refreshConnection()
  }

  private fun refreshConnection() {
    // Returns early if onCreate has not yet built the views.
    if (!::connection.isInitialized) return
    val paired = vault.token() != null
    connection.text = if (paired) {
      "Eşleme anahtarı bu telefonda kayıtlı. Veri aktarımı ayrıca doğrulanır."
    } else {
      "Telefon henüz eşlenmedi. İlk bağlantı için kişisel alanından kod oluştur."
    }
    pairArea.visibility = if (paired) View.GONE else View.VISIBLE
    // The pair button follows the code area, so both appear together only when unpaired. The
    // change-pairing button shows the opposite state.
    pairButton.visibility = pairArea.visibility
    changePairing.visibility = if (paired) View.VISIBLE else View.GONE
  }

  // Actions need both the parked and the consent box ticked.
  private fun allowed(pairCard: LinearLayout): Boolean {
    if (parked.isChecked && consent.isChecked) return true
    // On refusal, status explains which boxes are missing and pairCard is handed to ui.reveal.
    status.text = "Önce park durumunu ve aktarım onayını işaretle."
    ui.reveal(pairCard)
    return false
  }

  private fun runAction(action: suspend () -> String) {
    // A tap while an action is running is dropped, not queued.
    if (busy) return
    busy = true
    status.text = "İşlem yapılıyor…"
    ui.reveal(status)
    lifecycleScope.launch {
      try {
        // The string the action returns becomes the status text.
        status.text = action()
      } catch (failure: Exception) {
        // Cases are tried in order and the first match wins. An ApiFailure with code 401, 429 or
        // 400 gets its own text, while code 500 falls through to the generic else message.
        status.text = when {
          failure is ApiFailure && failure.code == 401 -> "Eşleme geçersiz veya iptal edilmiş. Siteden yeni kod üret."
          failure is ApiFailure && failure.code == 429 -> "İstek sınırına ulaşıldı. Daha sonra yeniden dene."
          failure is ApiFailure && failure.code == 400 -> "Bazı kayıtlar aktarım biçimine uymadı. Aktarım tamamlanmadı."
          failure.message == "INVALID_CODE" -> "Sitedeki 24 karakterlik kodu eksiksiz gir."
          failure.message == "NOT_PAIRED" -> "Önce telefonunu hesabınla eşle."
          failure is SecurityException || failure.message == "PERMISSION_REQUIRED" -> "Health Connect veri okuma izni gerekiyor."
          else -> "İşlem tamamlanamadı. İnterneti ve Health Connect izinlerini kontrol edip yeniden dene."
        }
      } finally {
        // Reset in finally so that a failed action does not block later taps. The refresh then
        // shows any token change made by pair or disconnect.
        busy = false
        refreshConnection()
      }
    }
  }
}
