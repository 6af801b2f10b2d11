package com.selnonia.securebrowser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import stubs.LockdownServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in lockdown server for each test and points the app's "moodle_url" at it. */
public abstract class ServerTestBase {
    static final String UNREACHABLE = "http://127.0.0.1:1";
    LockdownServer stub;
    String serverUrl;

    @Before
    public void startStub() throws Exception {
        stub = new LockdownServer(0, Path.of("stubs/exams.txt"));
        serverUrl = "http://127.0.0.1:" + stub.server.getAddress().getPort();
        prefs().edit().putString("moodle_url", serverUrl).commit();
    }

    @After
    public void stopStub() {
        stub.server.stop(0);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE);
    }

    static LoginActivity login(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Runs the main looper while background requests finish, until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Half a second of running the main looper, for requests that must not change anything. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The scan layout, as the app shows it after an activation: a saved active licence with its key,
     * whose background sync can't reach the server and so leaves the screen.
     */
    static LoginActivity scanScreen() throws InterruptedException {
        prefs().edit().putString("academy_token", "KEY-1").putString("license_status", "active")
                .putLong("expiry_date_ts", System.currentTimeMillis() / 1000 + 864000)
                .putString("moodle_url", UNREACHABLE).commit();
        LoginActivity activity = login(null);
        settle();
        return activity;
    }

    /** Types the server and a short code on the scan layout and presses btn_resolve_code. */
    void resolve(LoginActivity activity, String code) {
        activity.binding.etServerUrl.setText(serverUrl);
        activity.binding.etShortCode.setText(code);
        activity.binding.btnResolveCode.performClick();
    }
}
