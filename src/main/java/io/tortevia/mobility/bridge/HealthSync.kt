/*
 * Reads step, resting heart rate, heart rate and sleep records from Health Connect for the seven
 * days before the object was created. Each record becomes a JSON sample and is uploaded in batches
 * through api with the paired token. sync checks pairing and permissions first, then streams each
 * granted record type through read, which pages through the results and hands each record to a
 * callback that appends to a shared batch. The leftover partial batch is sent last, then the
 * sample count and a timestamp are saved to the bridge-status preferences.
 */
package io.tortevia.mobility.bridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass

class HealthSync(private val context: Context) {
  private val client = HealthConnectClient.getOrCreate(context)
  private val vault = Vault(context)
  /**
   * start and end are fixed when the object is built, so an instance reused later still reads the
   * same window.
   */
  val start: Instant = Instant.now().minus(7, ChronoUnit.DAYS)
  val end: Instant = Instant.now()

  // Reads every page of records in the sync window, giving up after 500 pages.
  private suspend fun <T : Record> read(type: KClass<T>, consume: suspend (record: T) -> Unit) {
    var page: String? = null
    var pages = 0
    do {
      val response = client.readRecords(
        ReadRecordsRequest(type, TimeRangeFilter.between(start, end), pageSize = 300, pageToken = page)
      )
      response.records.forEach { consume(it) }
      // An empty token is treated like null, so the loop ends instead of requesting again.
      page = response.pageToken?.takeIf { it.isNotEmpty() }
      // The count rises after a page has been consumed, so the records of the 501st page reach
      // consume before the error is raised.
      pages++
      if (pages > 500) error("DATA_VOLUME_LIMIT")
    } while (page != null)
  }

  suspend fun sync(background: Boolean): Int {
    val token = vault.token() ?: error("NOT_PAIRED")
    val granted = client.permissionController.getGrantedPermissions()
    // This fails only when none of READ_PERMISSIONS is granted; each record type is checked again
    // below, and types without permission are skipped.
    if (READ_PERMISSIONS.none(granted::contains)) error("PERMISSION_REQUIRED")
    if (background && HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND !in granted)
      error("BACKGROUND_PERMISSION_REQUIRED")
    var batch = JSONArray()
    var sent = 0
    // Uploads a full batch and pauses briefly before collecting the next one.
    suspend fun add(o: JSONObject) {
      batch.put(o)
      // For example, 600 samples upload as 250 and 250 here, and the last 100 go out in the final
      // send after all types are read.
      if (batch.length() >= 250) {
        api("sync", JSONObject().put("provider", "health_connect").put("samples", batch), token)
        // sent grows only after api returns, so if an upload throws, the preferences are not
        // written for this run.
        sent += batch.length()
        batch = JSONArray()
        delay(650)
      }
    }
    // id defaults to the record's metadata id; callers that emit several samples per record pass
    // derived ids to keep each one distinct.
    fun sample(record: Record, kind: String, start: Instant, end: Instant, offset: ZoneOffset?, id: String = record.metadata.id) = JSONObject()
      .put("id", id)
      .put("kind", kind)
      .put("source", record.metadata.dataOrigin.packageName)
      .put("start", start.toString())
      .put("end", end.toString())
      .put("offset", (offset ?: ZoneOffset.UTC).id)

    if (HealthPermission.getReadPermission(StepsRecord::class) in granted) read(StepsRecord::class) {
      add(sample(it, "steps", it.startTime, it.endTime, it.startZoneOffset).put("value", it.count))
    }
    if (HealthPermission.getReadPermission(RestingHeartRateRecord::class) in granted) read(RestingHeartRateRecord::class) {
      add(sample(it, "resting_hr", it.time, it.time, it.zoneOffset).put("value", it.beatsPerMinute))
    }
    if (HealthPermission.getReadPermission(HeartRateRecord::class) in granted) read(HeartRateRecord::class) { record ->
      record.samples.forEach { s ->
        if (!s.time.isBefore(start) && !s.time.isAfter(end)) {
          add(sample(record, "heart_rate", s.time, s.time, record.startZoneOffset, "${record.metadata.id}:${s.time.toEpochMilli()}").put("value", s.beatsPerMinute))
        }
      }
    }
    if (HealthPermission.getReadPermission(SleepSessionRecord::class) in granted) read(SleepSessionRecord::class) { record ->
      add(sample(record, "sleep", record.startTime, record.endTime, record.startZoneOffset).put("stage", "in_bed"))
      record.stages.forEachIndexed { i, s ->
        add(sample(record, "sleep", s.startTime, s.endTime, record.startZoneOffset, "${record.metadata.id}:stage:$i").put("stage", when (s.stage) {
          SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_OUT_OF_BED, SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "awake"
          SleepSessionRecord.STAGE_TYPE_SLEEPING -> "sleeping"; SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
          SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"; SleepSessionRecord.STAGE_TYPE_REM -> "rem"; else -> "unknown"
        }))
      }
    }
    if (batch.length() > 0) {
      api("sync", JSONObject().put("provider", "health_connect").put("samples", batch), token)
      sent += batch.length()
    }
    // count stores only the samples sent in this run.
    context.getSharedPreferences("bridge-status", Context.MODE_PRIVATE).edit().putString("last", Instant.now().toString()).putInt("count", sent).apply()
    return sent
  }
}
