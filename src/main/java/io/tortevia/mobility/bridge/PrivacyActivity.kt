/*
 * Builds a fixed privacy and permissions screen entirely through PilotUi helpers, with no layout
 * file. Sections are added in order: an eyebrow label, a title with subtitle, one card holding the
 * full disclosure text, then the footer.
 */
package io.tortevia.mobility.bridge

import android.app.Activity
import android.os.Bundle

class PrivacyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = PilotUi(this, back = true)
        ui.eyebrow(ui.content, "VERİLERİN SENİN KONTROLÜNDE")
        ui.title(
            "Gizlilik ve izinler",
            "Telefon bağlantısı hakkında bilmen gerekenler."
        )
        // The disclosure is hard-coded here rather than loaded from resources, so any change to
        // what data is read, where it is sent or how it is deleted must also be made in this
        // string. The card returned by ui.card() is the parent the text is placed into.
        ui.text(
            ui.card(),
            "Bu pilot uygulama, izin verdiğin Health Connect kaynaklarındaki son 7 günlük adım, nabız, dinlenik nabız ve uyku oturumlarını yalnız vendor.example üzerindeki eşlediğin kişisel hesaba gönderir. Huawei, Samsung veya Xiaomi gibi markalar ancak Health Connect'e yazdıkları ölçümlerle kullanılabilir. Doğrudan üretici bağlantısı değildir.\n\nSunucu Hostinger Litvanya altyapısındadır. Aktarım HTTPS ile korunur; sunucu yöneticileri depolanan verilere erişebilir. Bu pilotta sunucu diskleri uygulama tarafından şifrelenmez. Veriler reklam veya analitik servisine gönderilmez.\n\nTelefon anahtarı Android Keystore ile korunur. Sağlık kayıtları telefonda uygulamanın kendi dosyalarına yazılmaz. İzinleri Health Connect'ten kaldırabilir, otomatik aktarımı durdurabilir veya web hesabından telefon bağlantısını iptal edebilirsin. Bunlar daha önce yüklenmiş kayıtları silmez; kayıt silme talebi proje yöneticisi tarafından uygulanır. Health Connect'ten silinen kayıtlar sunucudan otomatik silinmez.\n\nSaatlik aktarım hedeflenir; Android pil ve arka plan kısıtlamaları nedeniyle kesin zaman veya kesintisiz senkronizasyon garanti edilmez. Bu uygulama tıbbi tanı veya sürüş uygunluğu kararı vermez. Kurulumu ve eşlemeyi yalnız güvenli park durumunda yap.\n\nCanlı nabız aktarımı ayrı onayla parkta başlatılır; hareket hâlinde veya ekran kapalıyken de sürebilir. Hareket seçimi canlı nabız ve grafiği açık bırakır; bağlantı ayarları parkta kullanılır. Uygulamadaki ya da bildirimdeki Durdur düğmesi ve aktarım iznini kaldırma işlemi kaydı durdurur. Gerçek araç hareketi otomatik ölçülmez. Webde ayrıca günlük kayıt izni açıksa oturum özetleri saklanır; bu özetler webden indirilebilir ve silinebilir.",
            15f
        )
        ui.footer()
        // Called once, after every section has been added, so the screen is shown complete.
        ui.show()
    }
}
