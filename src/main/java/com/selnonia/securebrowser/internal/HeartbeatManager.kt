/*
 * Posts a JSON heartbeat that reports a locked state for one quiz and device. If the reply is HTTP
 * 200 and lists allowed domains, that list goes to a listener on the main thread. The
 * constructor's URL, token, quiz and device values feed every request. sendHeartbeat returns
 * nothing and ends all failures inside itself, so callers repeat it, as
 * LicenseActivationTask.monitor does.
 */
package com.selnonia.securebrowser.internal

import com.selnonia.securebrowser.MainActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HeartbeatManager(
    activity: MainActivity,
    private val baseUrl: String,
    private val secureToken: String,
    private val quizId: String,
    private val deviceId: String,
    private val listener: AllowedDomainsListener,
) {
    var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    var heartbeatJob: Job? = null

    /**
     * Sends a "locked" heartbeat and passes any allowed domains from the reply to the callback
     */
    suspend fun sendHeartbeat() {
        var conn: HttpURLConnection? = null
        try {
            val endpoint =
                URL("$baseUrl/mod/quiz/accessrule/selnonia_lockdown/api.php")
            conn =
                (endpoint.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Timeouts are in milliseconds: 10 s to connect and 15 s to read.
                    connectTimeout = 10000
                    readTimeout = 15000
                    setRequestProperty("Content-Type", "application/json; utf-8")
                    setRequestProperty("X-SELNONIA-App", "YOUR_APP_ID")
                    setRequestProperty("X-SELNONIA-Secure-Token", secureToken)
                    setRequestProperty("X-SELNONIA-Device-ID", deviceId)
                    doOutput = true
                }

            val payload =
                JSONObject().apply {
                    put("action", "heartbeat")
                    // A quiz id that is not an integer is sent as 0, so "42" becomes 42 but "q42"
                    // becomes 0.
                    put("quizid", quizId.toIntOrNull() ?: 0)
                    // Sent in seconds, not milliseconds, so 5999 ms becomes 5.
                    put("timestamp", System.currentTimeMillis() / 1000)
                    put("status", "locked")
                }

            OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            // responseCode blocks until the reply arrives; any status other than 200 skips the
            // body and the listener.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val json = JSONObject(response)
                // Without the key the listener is not called; an empty array still calls it, with
                // an empty list.
                if (json.has("allowed_domains")) {
                    val arr = json.getJSONArray("allowed_domains")
                    val domains = ArrayList<String>()
                    for (i in 0 until arr.length()) {
                        domains.add(arr.getString(i))
                    }
                    withContext(Dispatchers.Main) {
                        listener.onAllowedDomains(domains)
                    }
                }
            }
        } catch (e: Exception) {
            e.message
        } finally {
            // Runs after success, after a non-200 reply or after an exception; conn stays null if
            // building or opening the URL failed.
            conn?.disconnect()
        }
    }
}
