/*
 * Runs an exam in a full-screen WebView that blocks screenshots, keeps the screen on, pins itself
 * with lock task when the app is device owner, and lets the user leave only after the server
 * accepts a supervisor password. onCreate reads the start URL, session token and quiz id from the
 * launching intent and loads the page. It then starts HeartbeatManager's job with this activity as
 * its AllowedDomainsListener, so each reported domain list narrows which links the WebView may
 * follow. The back button opens an exit dialog whose check runs in ExitVerificationTask, which is
 * given this activity; verifySupervisorPassword makes the server call, and endExam cancels the
 * heartbeat job, leaves lock task and finishes.
 */
package com.selnonia.securebrowser

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.selnonia.securebrowser.internal.AllowedDomainsListener
import com.selnonia.securebrowser.internal.DeviceIdProvider
import com.selnonia.securebrowser.internal.ExitPasswordResult
import com.selnonia.securebrowser.internal.ExitVerificationTask
import com.selnonia.securebrowser.internal.HeartbeatManager
import com.selnonia.securebrowser.internal.KioskManager
import com.selnonia.securebrowser.internal.LicenseActivationTask
import com.selnonia.securebrowser.internal.postAction
import com.selnonia.securebrowser.internal.serverUrl
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The exam browser: opens START_URL, sends heartbeats and leaves only with the supervisor's password. */
class MainActivity : ComponentActivity(), AllowedDomainsListener {
    /**
     * Main-thread scope for exit checks, cancelled in onDestroy together with any check still
     * running.
     */
    private val scope = MainScope()
    /**
     * MainActivityTest reads this to check that the heartbeat job is cancelled after a successful
     * exit.
     */
    lateinit var heartbeat: HeartbeatManager
    private lateinit var kioskManager: KioskManager
    private lateinit var sessionToken: String
    private lateinit var quizId: String
    /**
     * Host of the start URL, which stays allowed once domains arrive; it is null when the URL is
     * empty or has no host.
     */
    private var examHost: String? = null
    /**
     * Replaced as a whole on each report and never merged with an earlier list.
     */
    private var allowedDomains: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the exam out of screenshots, screen recordings and the recents
        // thumbnail.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Missing extras become empty strings, so a bare intent loads an empty URL and sends empty
        // credentials instead of crashing.
        val startUrl = intent.getStringExtra("START_URL") ?: ""
        sessionToken = intent.getStringExtra("SESSION_TOKEN") ?: ""
        quizId = intent.getStringExtra("QUIZ_ID") ?: ""
        examHost = Uri.parse(startUrl).host

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient =
            object : WebViewClient() {
                // Returning true cancels the navigation, so a link whose host isn't allowed simply
                // does nothing.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !isAllowed(request.url)
            }
        setContentView(webView)
        webView.loadUrl(startUrl)

        kioskManager = KioskManager(this)
        // The device id comes from DeviceIdProvider, so it is the same id that the login screen
        // shows.
        heartbeat = HeartbeatManager(this, serverUrl(this), sessionToken, quizId, DeviceIdProvider.getDeviceId(this), this)
        // The job is stored on the manager so that onDestroy and endExam can cancel it.
        heartbeat.heartbeatJob = heartbeat.scope.launch { LicenseActivationTask().monitor(heartbeat, heartbeat.scope) }

        // The callback is enabled from the start, so back never leaves the exam directly; it only
        // opens the password dialog.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = showExitDialog()
            },
        )
    }

    override fun onResume() {
        super.onResume()
        // The device-owner check runs on every resume; without device ownership the exam runs
        // unpinned.
        if (kioskManager.devicePolicyManager.isDeviceOwnerApp(kioskManager.packageName)) {
            kioskManager.startKiosk(this)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        heartbeat.heartbeatJob?.cancel()
        super.onDestroy()
    }

    /** Until the first heartbeat names the allowed domains, nothing is blocked. */
    private fun isAllowed(url: Uri): Boolean {
        val domains = allowedDomains ?: return true
        return url.host == examHost || url.host in domains
    }

    override fun onAllowedDomains(domains: List<String>) {
        allowedDomains = domains
    }

    private fun showExitDialog() {
        val input = EditText(this)
        // Masks the typed password.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val dialog =
            AlertDialog.Builder(this)
                .setTitle("كلمة مرور المشرف")
                .setView(input)
                .setPositiveButton("خروج", null)
                .setNegativeButton("إلغاء", null)
                .create()
        dialog.setOnShowListener {
            // Set here rather than in the builder so that the dialog stays open until the result.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Both buttons stay disabled while the server answers, so the password can't be
                // sent twice and the dialog can't be cancelled mid-check; the tests expect the
                // exit button to be enabled again after a refusal or a network error.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                // The text is read at click time, and the task is given the dialog and this
                // activity to act on the outcome.
                scope.launch { ExitVerificationTask(dialog, this@MainActivity, input.text.toString()).verify() }
            }
        }
        dialog.show()
    }

    /**
     * This is a blocking network call, so it must run off the main thread, because Android throws
     * on main-thread network I/O and that would only show up here as NetworkError. A non-numeric
     * quiz id is sent as 0.
     */
    fun verifySupervisorPassword(password: String, endSession: Boolean): ExitPasswordResult =
        try {
            val payload =
                JSONObject()
                    .put("action", "verify_exit")
                    .put("quizid", quizId.toIntOrNull() ?: 0)
                    .put("password", password)
                    .put("end_session", endSession)
            val (code, json) = postAction(serverUrl(this), DeviceIdProvider.getDeviceId(this), sessionToken, payload)
            // Any status other than 200, such as 403 or 500, counts as a network error; a 200
            // reply whose success is false or missing counts as a wrong password.
            when {
                code != 200 -> ExitPasswordResult.NetworkError
                json.optBoolean("success") -> ExitPasswordResult.Success
                else -> ExitPasswordResult.WrongPassword
            }
        } catch (e: Exception) {
            // Timeouts, unreachable hosts and reply bodies that aren't JSON all end up here.
            ExitPasswordResult.NetworkError
        }

    fun endExam() {
        // The steps run in this order: the heartbeat is cancelled, lock task is left, then the
        // activity finishes. onDestroy later cancels the same job again, which has no further
        // effect.
        heartbeat.heartbeatJob?.cancel()
        stopLockTask()
        finish()
    }
}
