/*
 * Checks LoginActivity's ways into an exam: a scanned exam URL, and the two deep-link forms
 * delivered both at start and while the activity is open. It also checks the start screen's
 * default values and the lock-task rule applied on resume. Each path is judged by the MainActivity
 * intent it starts, whose START_URL, SESSION_TOKEN and QUIZ_ID extras must match.
 * LicenseRequestsTest shares the static scan helper.
 */
package com.selnonia.securebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.selnonia.securebrowser.internal.DeviceIdProvider;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {
    @Test
    public void opensWithDeviceIdAndDefaultServer() {
        // Without a saved server the field shows serverUrl's default, and with no saved licence
        // the activation layout is shown.
        prefs().edit().remove("moodle_url").commit();
        LoginActivity activity = login(new Intent(Intent.ACTION_MAIN));
        assertEquals(DeviceIdProvider.getDeviceId(activity), activity.binding.tvHardwareId.getText().toString());
        assertEquals("https://lms.example", activity.binding.etServerUrl.getText().toString());
        assertEquals(View.VISIBLE, activity.binding.layoutLicenseActivation.getVisibility());
        assertEquals(View.GONE, activity.binding.layoutScanQr.getVisibility());
    }

    @Test
    public void scannedUrlOpensExamWithQuizIdFromTokenAndWithoutTokenToasts() throws Exception {
        LoginActivity activity = scanScreen();
        // The sanadtoken is a base64url payload without padding, then a dot and a second part; the
        // payload is JSON carrying q.
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"q\":\"42\"}".getBytes(StandardCharsets.UTF_8));
        String url = "https://lms.example/mod/quiz/view.php?id=42&sanadtoken=" + payload + ".c2ln";
        scan(activity, url);
        Intent exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(url, exam.getStringExtra("START_URL"));
        // SESSION_TOKEN is the whole parameter, both parts included.
        assertEquals(payload + ".c2ln", exam.getStringExtra("SESSION_TOKEN"));
        assertEquals("42", exam.getStringExtra("QUIZ_ID"));

        // For the same URL without sanadtoken, nothing starts and a toast is shown.
        scan(activity, "https://lms.example/mod/quiz/view.php?id=42");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("رمز الجلسة غير موجود في الكود الممسوح", ShadowToast.getTextOfLatestToast());
    }

    /** Presses btn_scan_qr and answers the scanner with the given contents. */
    static void scan(LoginActivity activity, String contents) {
        activity.binding.btnScanQr.performClick();
        // The button starts the scanner's CaptureActivity, and the scanned text is handed back as
        // RESULT_OK in SCAN_RESULT.
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void deepLinksOpenExamAtStartAndWhileOpen() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent(
                Intent.ACTION_VIEW, Uri.parse("selnonia-kiosk://launch?token=T1&quiz_id=5&start_url=https://lms.example/q5")));
        LoginActivity activity = controller.setup().get();
        Intent exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("https://lms.example/q5", exam.getStringExtra("START_URL"));
        assertEquals("T1", exam.getStringExtra("SESSION_TOKEN"));
        assertEquals("5", exam.getStringExtra("QUIZ_ID"));

        // newIntent delivers the link to the running activity. The launch-quiz form has only
        // sanadtoken and quizid, so the start URL is built from the saved server as
        // /mod/quiz/view.php?id=6.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("selnonia-kiosk://launch-quiz?sanadtoken=T2&quizid=6")));
        exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(serverUrl + "/mod/quiz/view.php?id=6", exam.getStringExtra("START_URL"));
        assertEquals("T2", exam.getStringExtra("SESSION_TOKEN"));
        assertEquals("6", exam.getStringExtra("QUIZ_ID"));
    }

    @Test
    public void resumeHidesBarsAndLocksTaskOnlyAsDeviceOwner() {
        LoginActivity activity = login(null);
        // The navigation bar is hidden even without device ownership.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertFalse(shadowOf(activity).isLockTask());

        DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        // Lock task is only checked on resume, so a fresh login is needed after the app is made
        // device owner.
        shadowOf(policy).setDeviceOwner(new ComponentName(activity, LoginActivity.class));
        assertTrue(shadowOf(login(null)).isLockTask());
    }
}
