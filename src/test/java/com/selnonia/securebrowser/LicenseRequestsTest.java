/*
 * Drives LoginActivity's licence and short-code requests against the stub lockdown server that
 * ServerTestBase starts. It checks the toasts, which layout is visible and what ends up in the
 * "selnonia_license_prefs" settings. Requests finish in the background, so each check waits with
 * await, or with settle where nothing may change. The scan-screen cases start from scanScreen,
 * whose server is unreachable, and point the app at the stub only when a test needs a reply.
 */
package com.selnonia.securebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseRequestsTest extends ServerTestBase {
    /**
     * The toast expected when the stub registers a key whose licence is inactive; the scanned-key
     * test also waits for this text.
     */
    static final String REFUSED = "تم التسجيل بنجاح، حالة الترخيص الحالية: inactive";

    @Test
    public void activationKeyIsRefusedToastedAndSaved() throws Exception {
        LoginActivity activity = login(null);
        // The surrounding spaces show that the key is trimmed before it is sent and saved.
        activity.binding.etActivationKey.setText(" KEY-9 ");
        activity.binding.btnActivateLicense.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.binding.layoutLicenseActivation.getVisibility());
        assertEquals("KEY-9", prefs().getString("academy_token", null));
        assertEquals("inactive", prefs().getString("license_status", null));
    }

    @Test
    public void emptyKeySendsNothing() throws Exception {
        LoginActivity activity = login(null);
        activity.binding.etActivationKey.setText("  ");
        activity.binding.btnActivateLicense.performClick();
        // settle is used instead of await because the check is that nothing happens within half a
        // second.
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("license_status"));
    }

    @Test
    public void scannedClientTokenActivatesThatKey() throws Exception {
        LoginActivity activity = scanScreen();
        // Puts the stub's address in the server field; the activation after the scan then reaches
        // the stub, as the saved ZT-5 shows, even though scanScreen left moodle_url unreachable.
        resolve(activity, "");
        // A scanned JSON object with client_token is activated like a typed key.
        LoginActivityTest.scan(activity, "{\"client_token\": \"ZT-5\"}");
        await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ZT-5", prefs().getString("academy_token", null));
        assertEquals(View.VISIBLE, activity.binding.layoutLicenseActivation.getVisibility());
    }

    @Test
    public void validSavedLicenceShowsScanLayoutUntilSyncRevokesIt() throws Exception {
        LoginActivity activity = scanScreen();
        assertEquals(View.VISIBLE, activity.binding.layoutScanQr.getVisibility());
        // expiry_date_ts holds seconds, so it is multiplied by 1000 before being formatted as
        // yyyy-MM-dd.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(prefs().getLong("expiry_date_ts", 0) * 1000));
        assertEquals("الترخيص سارٍ حتى: " + date, activity.binding.tvLicenseStatus.getText().toString());

        // With moodle_url now on the stub, a new login's background sync gets inactive for KEY-1
        // and switches back to the activation layout.
        prefs().edit().putString("moodle_url", serverUrl).commit();
        LoginActivity synced = login(null);
        await(() -> synced.binding.layoutLicenseActivation.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, synced.binding.layoutScanQr.getVisibility());
        assertEquals("تم إيقاف أو انتهاء صلاحية الترخيص من لوحة التحكم", ShadowToast.getTextOfLatestToast());
        assertEquals("inactive", prefs().getString("license_status", null));
    }

    @Test
    public void savedKeyWithoutValidLicenceIsCheckedAtStart() throws Exception {
        // An expiry of 1000 seconds after the epoch is long past, so the saved active status isn't
        // trusted and the key is checked again at start.
        prefs().edit().putString("academy_token", "KEY-2").putString("license_status", "active")
                .putLong("expiry_date_ts", 1000).commit();
        LoginActivity activity = login(null);
        assertEquals("KEY-2", activity.binding.etActivationKey.getText().toString());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("حالة الترخيص: inactive", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.binding.layoutLicenseActivation.getVisibility());
    }

    @Test
    public void shortCodeSavesServerAndOpensExamOrToastsRefusal() throws Exception {
        LoginActivity activity = scanScreen();
        resolve(activity, "MATH101");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(serverUrl, prefs().getString("moodle_url", null));
        Intent exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exam.getComponent().getClassName());
        // MATH101 is quiz 7, and the start URL is built on the stub's address.
        assertEquals(serverUrl + "/mod/quiz/view.php?id=7", exam.getStringExtra("START_URL"));
        assertEquals("7", exam.getStringExtra("QUIZ_ID"));
        // The session token holds exactly one dot, so it splits into two parts.
        assertEquals(2, exam.getStringExtra("SESSION_TOKEN").split("\\.").length);

        // getNextStartedActivity already removed the exam intent, so the null below means the
        // unknown code started nothing.
        resolve(activity, "NOPE");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("رمز الاختبار غير موجود", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerGivesLicenseErrorAndLeavesScreen() throws Exception {
        LoginActivity synced = scanScreen();
        // This first half shows that a failed sync leaves the saved active licence and the scan
        // layout in place.
        assertEquals(View.VISIBLE, synced.binding.layoutScanQr.getVisibility());
        assertEquals("active", prefs().getString("license_status", null));

        // Prefs are cleared so that the final assertion sees nothing saved by the failed
        // activation.
        prefs().edit().clear().putString("moodle_url", UNREACHABLE).commit();
        LoginActivity activity = login(null);
        activity.binding.etActivationKey.setText("KEY-3");
        activity.binding.btnActivateLicense.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("تعذر الاتصال بخادم الترخيص، تأكد من اتصال الإنترنت", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.binding.layoutLicenseActivation.getVisibility());
        assertFalse(prefs().contains("license_status"));
    }
}
