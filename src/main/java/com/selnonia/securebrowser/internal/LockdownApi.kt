/*
 * Sends the app's requests to the lockdown API of the saved server. postAction builds and sends
 * each POST; fetchLicenseStatus and requestExamSession shape the license_status and resolve_code
 * actions and turn the replies into results. Every call blocks on network I/O. The server is read
 * from the "moodle_url" setting at call time, so a changed setting applies to the next request.
 */
package com.selnonia.securebrowser.internal

import android.content.Context
import com.selnonia.securebrowser.LoginActivity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * A result holds either the server's status string or a message to show.
 */
sealed interface LicenseResult

class LicenseStatus(val status: String) : LicenseResult

class LicenseError(val message: String) : LicenseResult

/** The server that the "moodle_url" setting names. */
fun serverUrl(context: Context): String =
    context.getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE)
        .getString("moodle_url", "https://lms.example") ?: "https://lms.example"

/**
 * Posts one action to the lockdown API with HeartbeatManager's headers (the secure token only where
 * there is one) and returns the reply's code and JSON body.
 */
fun postAction(baseUrl: String, deviceId: String, secureToken: String?, payload: JSONObject): Pair<Int, JSONObject> {
    val conn = URL("$baseUrl/mod/quiz/accessrule/selnonia_lockdown/api.php").openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/json; utf-8")
        conn.setRequestProperty("X-SELNONIA-App", "YOUR_APP_ID")
        // A null or empty token sends no header at all.
        if (!secureToken.isNullOrEmpty()) conn.setRequestProperty("X-SELNONIA-Secure-Token", secureToken)
        conn.setRequestProperty("X-SELNONIA-Device-ID", deviceId)
        conn.doOutput = true
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        // Reading the code sends the request. A non-200 reply is read from the error stream, which
        // can be null, and a null or blank body becomes {}. Callers therefore always get a
        // JSONObject, unless the body isn't JSON, in which case this throws.
        val code = conn.responseCode
        val body = (if (code == HttpURLConnection.HTTP_OK) conn.inputStream else conn.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
        return code to JSONObject(if (body.isNullOrBlank()) "{}" else body)
    } finally {
        conn.disconnect()
    }
}

/** Asks the server for the licence of this key and saves the answer for checkLicenseStatus. */
fun LoginActivity.fetchLicenseStatus(serial: String, addDevice: Boolean): LicenseResult =
    try {
        val payload = JSONObject().put("action", "license_status").put("token", serial).put("add_device", addDevice)
        val (code, json) = postAction(serverUrl(this), DeviceIdProvider.getDeviceId(this), null, payload)
        // A 200 reply without a status field counts as an error. Any status is saved, including
        // inactive, and a missing expiry is stored as 0.
        if (code == HttpURLConnection.HTTP_OK && json.has("status")) {
            val status = json.getString("status")
            getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE).edit()
                .putString("academy_token", serial)
                .putString("license_status", status)
                .putLong("expiry_date_ts", json.optLong("expiry_date_ts", 0L))
                .apply()
            LicenseStatus(status)
        } else {
            // The server's own error text is preferred; otherwise the message carries the HTTP
            // code.
            LicenseError(json.optString("error", "رفض الخادم طلب الترخيص ($code)"))
        }
    } catch (e: Exception) {
        // Any exception, whether from the network or from JSON, gives the same connection message,
        // and nothing is saved.
        LicenseError("تعذر الاتصال بخادم الترخيص، تأكد من اتصال الإنترنت")
    }

/** Resolves a short exam code to the session token, the quiz id and the start URL. */
fun requestExamSession(baseUrl: String, deviceId: String, accessKey: String): Result<Triple<String, String, String>> =
    runCatching {
        val payload = JSONObject().put("action", "resolve_code").put("code", accessKey)
        val (code, json) = postAction(baseUrl, deviceId, null, payload)
        // runCatching turns this exception into a failed Result, and does the same when the token,
        // quiz_id or start_url field is missing.
        if (code != HttpURLConnection.HTTP_OK) throw IOException(json.optString("error", "رمز الاختبار غير صالح ($code)"))
        // getString also turns a numeric quiz_id into text, so 7 becomes "7".
        Triple(json.getString("token"), json.getString("quiz_id"), json.getString("start_url"))
    }
