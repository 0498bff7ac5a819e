package io.tortevia.mobility.bridge

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.CancellationException

/**
 * The hourly run that schedule() enqueues. It sends nothing, and succeeds, while the auto flag is
 * off: the stop and unlink buttons clear it before they cancel the work. A network error or a 408,
 * 429 or 5xx reply asks for a retry with schedule()'s backoff; any other failure fails the run.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val auto = applicationContext.getSharedPreferences("bridge-status", Context.MODE_PRIVATE).getBoolean("auto", false)
        if (!auto) return Result.success()
        return try {
            HealthSync(applicationContext).sync(background = true)
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            Result.retry()
        } catch (failure: ApiFailure) {
            if (failure.code == 408 || failure.code == 429 || failure.code in 500..599) Result.retry() else Result.failure()
        } catch (_: Exception) {
            Result.failure()
        }
    }
}
