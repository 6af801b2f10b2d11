/*
 * Checks a supervisor password off the main thread. On a match it closes the exit dialog and ends
 * the exam; otherwise it shows a toast and keeps the dialog open.
 */
package com.selnonia.securebrowser.internal

import android.app.AlertDialog
import android.widget.Toast
import com.selnonia.securebrowser.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExitVerificationTask(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val password: String,
) {
    /**
     * Must be called on the main thread, because after withContext returns it touches the dialog
     * and shows toasts.
     */
    suspend fun verify() {
        val result =
            withContext(Dispatchers.IO) {
                activity.verifySupervisorPassword(password, true)
            }
        // Both buttons are re-enabled for every result, so a failed attempt can be retried from
        // the same dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
        when (result) {
            ExitPasswordResult.Success -> {
                dialog.dismiss()
                activity.endExam()
            }

            ExitPasswordResult.WrongPassword -> {
                Toast.makeText(activity, "Incorrect Supervisor Password", Toast.LENGTH_SHORT).show()
            }

            ExitPasswordResult.NetworkError -> {
                Toast.makeText(activity, "تأكد من اتصال الإنترنت، الخروج يتطلب اتصالاً بالخادم", Toast.LENGTH_LONG).show()
            }
        }
    }
}
