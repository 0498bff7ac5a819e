package io.tortevia.mobility.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import io.tortevia.stubs.ShadowHealthConnectClient
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HealthSyncTest : AppTest() {
    private val health get() = ShadowHealthConnectClient.client
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private val plus3 = ZoneOffset.ofHours(3)

    private fun insert(vararg records: Record): List<String> = runBlocking { health.insertRecords(records.toList()).recordIdsList }

    private fun steps(at: Instant, count: Long = 100) = StepsRecord(at, plus3, at.plusSeconds(60), plus3, count, Metadata.manualEntry())

    /** A phone's Health Connect holding one record of each type, all of them readable. */
    private fun phoneWithData(): List<String> {
        health.permissions.grantPermissions(READ_PERMISSIONS)
        val hour = now.minus(2, ChronoUnit.HOURS)
        return insert(
            steps(hour, 420),
            RestingHeartRateRecord(hour, plus3, 58, Metadata.manualEntry()),
            HeartRateRecord(hour, plus3, hour.plusSeconds(120), plus3, listOf(HeartRateRecord.Sample(hour, 70), HeartRateRecord.Sample(hour.plusSeconds(60), 74)), Metadata.manualEntry()),
            SleepSessionRecord(
                hour, plus3, hour.plusSeconds(3_600), plus3, Metadata.manualEntry(),
                stages = listOf(SleepSessionRecord.Stage(hour, hour.plusSeconds(1_800), 4), SleepSessionRecord.Stage(hour.plusSeconds(1_800), hour.plusSeconds(3_600), 5)),
            ),
        )
    }

    private fun answerPermissions(main: MainActivity, grant: (String) -> Boolean) {
        val request = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (grant(it)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray(),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun syncWorkerRun(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get().single()

    @Test
    fun `choosing permissions asks Health Connect for the read permissions`() {
        pair()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tick()
        main.click("Sağlık verisi izinlerini seç")
        assertEquals(READ_PERMISSIONS, shadowOf(main).lastRequestedPermission.requestedPermissions.toSet())
        answerPermissions(main) { it == HealthPermission.getReadPermission(StepsRecord::class) }
        assertEquals("Seçtiğin izinler kaydedildi. Şimdi aktarımı başlatabilirsin.", main.status())
        main.click("Sağlık verisi izinlerini seç")
        answerPermissions(main) { false }
        assertEquals("Veri okuma izni verilmedi.", main.status())
    }

    @Test
    fun `send now uploads what Health Connect holds`() {
        pair()
        val ids = phoneWithData()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tick()
        assertEquals("7 kayıt sunucu kuyruğuna kabul edildi. Grafikler işlendikten sonra sitede görünür.", main.act("Şimdi aktar"))
        val kinds = portal.samples.values.groupBy { it.getString("kind") }.mapValues { it.value.size }
        assertEquals(mapOf("steps" to 1, "resting_hr" to 1, "heart_rate" to 2, "sleep" to 3), kinds)
        val steps = portal.samples.getValue(ids[0])
        assertEquals(420, steps.getInt("value"))
        assertEquals("+03:00", steps.getString("offset"))
        assertEquals(listOf(7), portal.syncBatches)
    }

    @Test
    fun `send now explains an empty window, missing permission and a missing pairing`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tick()
        assertEquals("Önce telefonunu hesabınla eşle.", main.act("Şimdi aktar"))
        pair()
        assertEquals("Health Connect veri okuma izni gerekiyor.", main.act("Şimdi aktar"))
        health.permissions.grantPermissions(READ_PERMISSIONS)
        assertTrue(main.act("Şimdi aktar").startsWith("Health Connect içinde izin verilen alanlarda son 7 güne ait kayıt bulunamadı."))
    }

    @Test
    fun `turning on hourly sending schedules the worker, which sends in the background`() {
        pair()
        phoneWithData()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tick()
        assertEquals("Arka plan iznini telefon ekranında seç.", main.act("Otomatik aktarımı aç"))
        assertEquals(listOf(BG_PERMISSION), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(main) { true }
        assertEquals("Otomatik aktarım açık. Android uygun olduğunda yaklaşık saatlik çalışır.", main.status())
        val work = work()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(3_600_000L, work.periodicityInfo?.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

        assertEquals(ListenableWorker.Result.failure(), syncWorkerRun())
        assertEquals(listOf("pair"), portal.requests)
        health.permissions.grantPermission(BG_PERMISSION)
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        waitFor { portal.samples.size == 7 }

        health.backgroundReading = false
        assertEquals("Bu telefonda arka planda okuma desteklenmiyor. Uygulamayı açıp Şimdi aktar seçeneğini kullan.", main.act("Otomatik aktarımı aç"))
    }

    @Test
    fun `stopping hourly sending cancels the work and later runs send nothing`() {
        pair()
        phoneWithData()
        health.permissions.grantPermission(BG_PERMISSION)
        schedule(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click("Otomatik aktarımı durdur")
        assertEquals("Otomatik aktarım durduruldu. Önceki kayıtlar silinmedi.", main.status())
        assertEquals(WorkInfo.State.CANCELLED, work().state)
        assertEquals(ListenableWorker.Result.success(), syncWorkerRun())
        assertEquals(listOf("pair"), portal.requests)
    }

    @Test
    fun `the worker retries network and server errors and fails on others`() {
        val token = pair()
        phoneWithData()
        health.permissions.grantPermission(BG_PERMISSION)
        app.getSharedPreferences("bridge-status", Context.MODE_PRIVATE).edit().putBoolean("auto", true).commit()
        portal.stop()
        assertEquals(ListenableWorker.Result.retry(), syncWorkerRun())
        portal.start()
        api("disconnect", org.json.JSONObject(), token)
        assertEquals(ListenableWorker.Result.failure(), syncWorkerRun())
    }

    @Test
    fun `sync batches by 250, keeps ids distinct, names sleep stages and keeps to its window and permissions`() {
        pair()
        health.permissions.grantPermissions(READ_PERMISSIONS - HealthPermission.getReadPermission(RestingHeartRateRecord::class))
        val hour = now.minus(1, ChronoUnit.HOURS)
        insert(*Array(520) { steps(now.minus(it + 10L, ChronoUnit.MINUTES)) })
        insert(steps(now.minus(8, ChronoUnit.DAYS)), RestingHeartRateRecord(hour, plus3, 55, Metadata.manualEntry()))
        val beatAt = now.minusSeconds(300)
        val heart = insert(HeartRateRecord(now.minusSeconds(600), null, now.minusSeconds(60), null, listOf(HeartRateRecord.Sample(beatAt, 61), HeartRateRecord.Sample(now.plusSeconds(300), 66)), Metadata.manualEntry()))[0]
        val sleep = insert(SleepSessionRecord(hour, null, hour.plusSeconds(600), null, Metadata.manualEntry(), stages = (0..7).map { SleepSessionRecord.Stage(hour.plusSeconds(it * 60L), hour.plusSeconds(it * 60L + 60), it) }))[0]

        assertEquals(530, runBlocking { HealthSync(app).sync(background = false) })
        assertEquals(listOf(250, 250, 30), portal.syncBatches)
        val beat = "$heart:${beatAt.toEpochMilli()}"
        assertEquals(listOf(beat), portal.samples.keys.filter { it.startsWith(heart) })
        assertEquals("Z", portal.samples.getValue(beat).getString("offset"))
        assertEquals(
            listOf("in_bed", "unknown", "awake", "sleeping", "awake", "light", "deep", "rem", "awake"),
            (listOf(sleep) + (0..7).map { "$sleep:stage:$it" }).map { portal.samples.getValue(it).getString("stage") },
        )
        assertTrue(portal.samples.values.none { it.getString("kind") == "resting_hr" })
    }
}
