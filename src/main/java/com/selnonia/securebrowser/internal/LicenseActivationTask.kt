/*
 * Carries out one licence or exam-session operation for LoginActivity, chosen by mode, and shows
 * its outcome on that screen. activate, checkStatus and login disable their button, make the
 * network call on Dispatchers.IO and re-enable the button. They then show a toast or switch
 * layout. stopLicense makes its call without touching a button. The licence operations differ in
 * the addDevice flag and in how they react to each status, while login opens MainActivity with the
 * session values. monitor keeps HeartbeatManager beating while a scope stays active.
 */
package com.selnonia.securebrowser.internal

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.selnonia.securebrowser.LoginActivity
import com.selnonia.securebrowser.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/** Runs one licence or exam-session request of LoginActivity's: mode 0 activate, 1 checkStatus, 2 login, 3 stopLicense. */
class LicenseActivationTask(
    private val activity: LoginActivity? = null,
    private val value: String = "",
    continuation: Continuation<*>? = null,
    private val mode: Int = -1,
) : suspend (CoroutineScope) -> Unit {
    /** Started by LoginActivity on the main thread, as run() needs. */
    override suspend fun invoke(scope: CoroutineScope) = run()

    /**
     * A null activity (the default) or a mode outside 0 to 3 (the default is -1) makes this a
     * no-op.
     */
    suspend fun run() {
        val activity = activity ?: return
        when (mode) {
            0 -> activate(activity, value)
            1 -> checkStatus(activity, value)
            2 -> login(activity, value)
            3 -> stopLicense(activity, value)
        }
    }

    /**
     * Queries without adding the device. "active" moves to the scan layout, "pending" and any
     * other status show a toast and the activation layout, and a LicenseError only shows its
     * message.
     */
    suspend fun activate(activity: LoginActivity, serial: String) {
        activity.binding.btnActivateLicense.isEnabled = false

        val result =
            withContext(Dispatchers.IO) {
                activity.fetchLicenseStatus(serial, addDevice = false)
            }

        // Re-enabled before branching, so every outcome, including an error, leaves the button
        // usable.
        activity.binding.btnActivateLicense.isEnabled = true

        when (result) {
            is LicenseStatus -> {
                when (result.status) {
                    "active" -> {
                        Toast.makeText(activity, "تم التفعيل بنجاح", Toast.LENGTH_SHORT).show()
                        activity.showScanLayout()
                    }

                    "pending" -> {
                        Toast.makeText(
                            activity,
                            "تم تسجيل الجهاز وبانتظار موافقة المشرف",
                            Toast.LENGTH_LONG
                        ).show()
                        activity.showActivationLayout()
                    }

                    else -> {
                        Toast.makeText(
                            activity,
                            "تم التسجيل بنجاح، حالة الترخيص الحالية: ${result.status}",
                            Toast.LENGTH_LONG
                        ).show()
                        activity.showActivationLayout()
                    }
                }
            }

            is LicenseError -> {
                Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same flow as activate but with addDevice true, and a LicenseError switches to the activation
     * layout without a toast.
     */
    suspend fun checkStatus(activity: LoginActivity, serial: String) {
        activity.binding.btnActivateLicense.isEnabled = false
        val result =
            withContext(Dispatchers.IO) {
                activity.fetchLicenseStatus(serial, addDevice = true)
            }
        activity.binding.btnActivateLicense.isEnabled = true
        when (result) {
            is LicenseStatus -> {
                when (result.status) {
                    "active" -> {
                        Toast.makeText(activity, "تم التفعيل بنجاح", Toast.LENGTH_SHORT).show()
                        activity.showScanLayout()
                    }

                    "pending" -> {
                        Toast.makeText(
                            activity,
                            "التفعيل بانتظار موافقة المشرف",
                            Toast.LENGTH_LONG
                        ).show()
                        activity.showActivationLayout()
                    }

                    else -> {
                        Toast.makeText(
                            activity,
                            "حالة الترخيص: ${result.status}",
                            Toast.LENGTH_LONG
                        ).show()
                        activity.showActivationLayout()
                    }
                }
            }

            is LicenseError -> {
                activity.showActivationLayout()
            }
        }
    }

    suspend fun login(activity: LoginActivity, accessKey: String) {
        activity.binding.btnResolveCode.isEnabled = false
        // The server base URL comes from private preferences. The elvis fallback only satisfies
        // getString's nullable type, since a missing key already returns the same default.
        val baseUrl =
            activity
                .getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE)
                .getString("moodle_url", "https://lms.example")
                ?: "https://lms.example"

        // Hyphens are dropped and letters uppercased, so "ab-12-cd" is sent as "AB12CD".
        val deviceId = DeviceIdProvider.getDeviceId(activity).replace("-", "").uppercase()

        val result =
            withContext(Dispatchers.IO) {
                requestExamSession(baseUrl, deviceId, accessKey)
            }

        activity.binding.btnResolveCode.isEnabled = true

        // The bundle's first, second and third values hold the session token, quiz id and start
        // URL, and are passed as MainActivity extras. On failure the exception's message is shown.
        result.fold(
            onSuccess = { bundle ->
                val nextIntent = Intent(activity, MainActivity::class.java)
                nextIntent.putExtra("START_URL", bundle.third)
                nextIntent.putExtra("SESSION_TOKEN", bundle.first)
                nextIntent.putExtra("QUIZ_ID", bundle.second)
                activity.startActivity(nextIntent)
            },
            onFailure = { error ->
                Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
            },
        )
    }

    /**
     * Leaves the button untouched. Only a fetched status other than "active" shows a toast and
     * returns to the activation layout; "active" or a LicenseError changes nothing.
     */
    suspend fun stopLicense(activity: LoginActivity, serial: String) {
        val result =
            withContext(Dispatchers.IO) {
                activity.fetchLicenseStatus(serial, addDevice = true)
            }
        if (result is LicenseStatus && result.status != "active") {
            Toast.makeText(
                activity,
                "تم إيقاف أو انتهاء صلاحية الترخيص من لوحة التحكم",
                Toast.LENGTH_LONG
            ).show()
            activity.showActivationLayout()
        }
    }

    /**
     * Runs until the scope is cancelled. sendHeartbeat ends its own errors, so a failed beat does
     * not stop the loop, and the cancellable delay lets cancellation end it during the wait. Each
     * beat starts 30 s after the previous one finishes, so the period is 30 s plus the request
     * time.
     */
    suspend fun monitor(heartbeat: HeartbeatManager, scope: CoroutineScope) {
        while (scope.isActive) {
            heartbeat.sendHeartbeat()
            delay(30_000)
        }
    }
}
