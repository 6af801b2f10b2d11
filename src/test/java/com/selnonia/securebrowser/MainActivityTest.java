/*
 * Runs MainActivity on the intent that LoginActivity builds for the short code MATH101. It checks
 * the secure window and the start page, the domain filter that heartbeat replies switch on, and
 * the password-guarded exit through the back button. The exit tests type into the dialog and then
 * wait for its exit button to be enabled again or for the activity to finish, because the check
 * runs in the background.
 */
package com.selnonia.securebrowser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {
    /** MainActivity as LoginActivity starts it for the short code MATH101 (quiz 7). */
    MainActivity exam() throws Exception {
        LoginActivity login = scanScreen();
        resolve(login, "MATH101");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The real login flow supplies the extras, so they match what LoginActivity sends.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    static WebView webView(MainActivity activity) {
        // setContentView makes the WebView the only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void opensStartUrlOnASecureScreen() throws Exception {
        MainActivity activity = exam();
        assertEquals(serverUrl + "/mod/quiz/view.php?id=7", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void heartbeatRepliesDecideWhichUrlsOpen() throws Exception {
        MainActivity activity = exam();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Every URL is allowed until the first heartbeat reply, so this waits until an unknown
        // host is blocked.
        await(() -> client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")));
        // docs.example.com is in the stub's domain list, and the stub's own host passes as the
        // exam host.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://docs.example.com/page")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(serverUrl + "/mod/quiz/attempt.php?id=7")));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            // isAllowed reads only the URL; the other methods just complete the interface.
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Presses back, types the password and presses the dialog's positive button. */
    static AlertDialog leave(MainActivity activity, String password) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Runs the queued work so that the dialog is showing before it is fetched.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cancel button stays off while the check runs.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        return dialog;
    }

    @Test
    public void exitNeedsTheSupervisorPassword() throws Exception {
        MainActivity activity = exam();
        AlertDialog dialog = leave(activity, "guess");
        // A refusal enables the exit button again and keeps both the dialog and the exam open.
        await(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("Incorrect Supervisor Password", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        ((EditText) shadowOf(dialog).getView()).setText("proctor-7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertFalse(dialog.isShowing());
        // A correct password ends the exam through endExam, which cancels the heartbeat job.
        assertTrue(activity.getHeartbeat().getHeartbeatJob().isCancelled());
    }

    @Test
    public void unreachableServerToastsNetworkError() throws Exception {
        MainActivity activity = exam();
        // serverUrl is read on every call, so changing the setting after start sends the exit
        // check to the unreachable address.
        prefs().edit().putString("moodle_url", UNREACHABLE).commit();
        AlertDialog dialog = leave(activity, "proctor-7");
        await(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("تأكد من اتصال الإنترنت، الخروج يتطلب اتصالاً بالخادم", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
