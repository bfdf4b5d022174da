/*
 * Succeeds the work only when the device reports a connected active network, and throws instead of
 * returning a failure result otherwise.
 */
package com.veldatia.forcemanager.callerid.workers

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

class BaseWorker (val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        var network_available: Boolean
        try {
            val conn =
                this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = conn.activeNetworkInfo
            // A null active network info, as when no network is up, counts as unavailable.
            network_available = networkInfo != null && networkInfo.isConnected
        } catch (e: Exception) {
            // Any exception while querying connectivity is treated as no network, so the check
            // below throws.
            network_available = false
        }

        // The worker may only run with a connected network
        if (!network_available) {
            throw IllegalStateException("This Worker couldn't start, doesn't fit the requirements")
        }
        return ListenableWorker.Result.success()
    }
}
