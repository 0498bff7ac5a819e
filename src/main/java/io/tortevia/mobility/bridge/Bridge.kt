/*
 * Holds the shared server call and background sync setup. api posts a JSON body over HTTPS,
 * optionally with a bearer token, and returns the parsed reply or throws ApiFailure. schedule
 * records that automatic sync is on and registers an hourly SyncWorker under one unique name.
 * READ_PERMISSIONS and BG_PERMISSION list the Health Connect grants the worker needs.
 */
package io.tortevia.mobility.bridge

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * api appends /workspace/mobile/<endpoint> to this base.
 */
const val HOST = "https://health-portal.example"

/**
 * Enqueuing again under this name with UPDATE changes the existing periodic request instead of
 * adding a second one.
 */
const val WORK = "tortevia-health-sync"

const val BG_PERMISSION = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

val READ_PERMISSIONS = setOf(
    HealthPermission.getReadPermission(StepsRecord::class),
    HealthPermission.getReadPermission(HeartRateRecord::class),
    HealthPermission.getReadPermission(RestingHeartRateRecord::class),
    HealthPermission.getReadPermission(SleepSessionRecord::class),
)

/**
 * Defaults allow 20 s to connect and 30 s to read; the live uploads pass 5000 for both.
 */
fun api(endpoint: String, body: JSONObject, token: String? = null, connectTimeoutMs: Int = 20000, readTimeoutMs: Int = 30000): JSONObject {
    val connection = URL("$HOST/workspace/mobile/$endpoint").openConnection() as HttpsURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Redirects are not followed, so a 3xx reply falls outside 200..299 and becomes an
        // ApiFailure.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("Content-Type", "application/json")
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        // Kotlin's toByteArray encodes the body as UTF-8.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = connection.responseCode
        // Error bodies are never read; callers branch on the status code alone.
        if (code !in 200..299) throw ApiFailure(code)
        // A reply that is not a JSON object makes JSONObject throw.
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        return JSONObject(text)
    } finally {
        // Runs on success and on every exception, including ApiFailure.
        connection.disconnect()
    }
}

fun schedule(context: Context) {
    // Runs at most hourly, only with a network connection; failed runs retry with exponential
    // backoff starting at 30 s.
    val request = PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    context.getSharedPreferences("bridge-status", Context.MODE_PRIVATE).edit().putBoolean("auto", true).apply()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
}
