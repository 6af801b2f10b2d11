/*
 * Shows either a license-activation panel or a quiz-scanning panel for a locked-down browser,
 * choosing between them from license data kept in the "selnonia_license_prefs" preferences.
 * onCreate binds the layout, wires the buttons, runs checkLicenseStatus to pick the panel, and
 * then checks the launching intent for a "selnonia-kiosk" deep link. Activation, revalidation,
 * background sync and short-code lookup all run as LicenseActivationTask coroutines on one shared
 * scope, which onDestroy cancels. A session token from a scanned QR code or a deep link starts
 * MainActivity with START_URL, SESSION_TOKEN and QUIZ_ID extras. onResume turns immersive mode
 * back on and starts kiosk mode when the app is device owner.
 */
package com.selnonia.securebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.selnonia.securebrowser.internal.ActivityLoginBinding;
import com.selnonia.securebrowser.internal.DeviceIdProvider;
import com.selnonia.securebrowser.internal.KioskManager;
import com.selnonia.securebrowser.internal.LicenseActivationTask;
import com.selnonia.securebrowser.internal.ViewFinder;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import org.json.JSONObject;

/**
 * Entry screen that links stored license state, user input, QR scan results and deep links to the
 * license tasks and to MainActivity.
 */
public final class LoginActivity extends ComponentActivity {
    /**
     * Shared by every LicenseActivationTask launch and cancelled in onDestroy, so no task outlives
     * the activity it was given.
     */
    private final CoroutineScope scope;
    public ActivityLoginBinding binding;
    private KioskManager kioskManager;
    /**
     * Built in the constructor because an activity result launcher has to be registered before the
     * activity reaches the started state.
     */
    private final ActivityResultLauncher<ScanOptions> qrScannerLauncher;

    /**
     * Field setup only; no view or window exists yet, so everything touching the UI waits for
     * onCreate.
     */
    public LoginActivity() {
        CoroutineDispatcher ioDispatcher = Dispatchers.getIO();
        CompletableJob supervisorJob = SupervisorKt.SupervisorJob(null);
        // The supervisor job means one failing license task does not cancel its sibling tasks. The
        // IO dispatcher is only the default, because every launch below overrides it with the main
        // dispatcher.
        this.scope = CoroutineScopeKt.CoroutineScope(ioDispatcher.plus(supervisorJob));
        
        ScanContract contract = new ScanContract();
        // The scan result comes back through handleQrResult, which ignores a cancelled scan whose
        // contents are null.
        this.qrScannerLauncher = registerForActivityResult(contract,
                (ScanIntentResult result) -> handleQrResult(this, result));
    }

    /**
     * Sets secure and keep-screen-on window flags before any content is shown, builds the binding,
     * then runs setup, the license check and deep-link handling, in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent screenshots and screen recording
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
        );

        // Keep screen on
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Inflated with no parent because the root RelativeLayout becomes the whole content view a
        // few lines below.
        View view = getLayoutInflater().inflate(R.layout.activity_login, null, false);
        // id always holds the ID being looked up, so when a lookup returns null the exception at
        // the end names exactly that view.
        int id = R.id.app_logo;
        ImageView appLogo = (ImageView) ViewFinder.find(view, id);
        if (appLogo != null) {
            id = R.id.btn_activate_license;
            Button btnActivate = (Button) ViewFinder.find(view, id);
            if (btnActivate != null) {
                id = R.id.btn_resolve_code;
                Button btnResolveCode = (Button) ViewFinder.find(view, id);
                if (btnResolveCode != null) {
                    id = R.id.btn_scan_qr;
                    Button btnScanQr = (Button) ViewFinder.find(view, id);
                    if (btnScanQr != null) {
                        id = R.id.et_activation_key;
                        EditText etActivationKey = (EditText) ViewFinder.find(view, id);
                        if (etActivationKey != null) {
                            id = R.id.et_server_url;
                            EditText etServerUrl = (EditText) ViewFinder.find(view, id);
                            if (etServerUrl != null) {
                                id = R.id.et_short_code;
                                EditText etShortCode = (EditText) ViewFinder.find(view, id);
                                if (etShortCode != null) {
                                    id = R.id.footer_layout;
                                    LinearLayout footerLayout = (LinearLayout) ViewFinder.find(view, id);
                                    if (footerLayout != null) {
                                        id = R.id.layout_license_activation;
                                        LinearLayout layoutLicenseActivation = (LinearLayout) ViewFinder.find(view, id);
                                        if (layoutLicenseActivation != null) {
                                            id = R.id.layout_scan_qr;
                                            LinearLayout layoutScanQr = (LinearLayout) ViewFinder.find(view, id);
                                            if (layoutScanQr != null) {
                                                id = R.id.tv_active_hardware_id;
                                                TextView tvActiveHardwareId = (TextView) ViewFinder.find(view, id);
                                                if (tvActiveHardwareId != null) {
                                                    id = R.id.tv_footer_contact;
                                                    TextView tvFooterContact = (TextView) ViewFinder.find(view, id);
                                                    if (tvFooterContact != null) {
                                                        id = R.id.tv_footer_links;
                                                        TextView tvFooterLinks = (TextView) ViewFinder.find(view, id);
                                                        if (tvFooterLinks != null) {
                                                            id = R.id.tv_footer_title;
                                                            TextView tvFooterTitle = (TextView) ViewFinder.find(view, id);
                                                            if (tvFooterTitle != null) {
                                                                id = R.id.tv_hardware_id;
                                                                TextView tvHardwareId = (TextView) ViewFinder.find(view, id);
                                                                if (tvHardwareId != null) {
                                                                    id = R.id.tv_license_status;
                                                                    TextView tvLicenseStatus = (TextView) ViewFinder.find(view, id);
                                                                    if (tvLicenseStatus != null) {
                                                                        id = R.id.tv_main_title;
                                                                        TextView tvMainTitle = (TextView) ViewFinder.find(view, id);
                                                                        if (tvMainTitle != null) {
                                                                            id = R.id.tv_sub_title;
                                                                            TextView tvSubTitle = (TextView) ViewFinder.find(view, id);
                                                                            if (tvSubTitle != null) {
                                                                                // The binding has to exist before setupUI,
                                                                                // checkLicenseStatus and handleDeepLink run, because
                                                                                // all three read or write views through it.
                                                                                binding = new ActivityLoginBinding((RelativeLayout) view, btnActivate, btnResolveCode, btnScanQr, etActivationKey, etServerUrl, etShortCode, layoutLicenseActivation, layoutScanQr, tvActiveHardwareId, tvHardwareId, tvLicenseStatus);
                                                                                setContentView((RelativeLayout) view);
                                                                                
                                                                                // Created here and not in the constructor because it
                                                                                // needs a fully attached activity. onResume reads it
                                                                                // and throws if it was never assigned.
                                                                                kioskManager = new KioskManager(this);

                                                                                // Fills the fields from preferences before
                                                                                // checkLicenseStatus chooses which panel is visible.
                                                                                setupUI();
                                                                                
                                                                                // 1. تحقق من حالة الترخيص المحفوظة محلياً أولاً
                                                                                checkLicenseStatus();
                                                                                
                                                                                // 2. معالجة الرابط العميق (Deep Link) الذي يفتح الاختبار مباشرة
                                                                                handleDeepLink(getIntent());
                                                                                
                                                                                return;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only reached when a nested lookup returned null. Each successful branch returns earlier.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Shows the device ID, fills the token and server URL fields from preferences, and attaches
     * the three button handlers.
     */
    private final void setupUI() {
        binding.tvHardwareId.setText(DeviceIdProvider.getDeviceId(this));

        // The same preferences file and keys are read by checkLicenseStatus, showScanLayout and
        // handleDeepLink, and handleSaveServerClick writes moodle_url.
        SharedPreferences prefs = getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE);
        String savedToken = prefs.getString("academy_token", "");
        // Guards against a null stored value so the length check below cannot throw.
        savedToken = savedToken != null ? savedToken : "";
        if (savedToken.length() > 0) {
            binding.etActivationKey.setText(savedToken);
        }

        // If no URL has been saved, the field shows the built-in default server URL.
        String moodleUrl = prefs.getString("moodle_url", "https://lms.example");
        TextView textView = binding.etServerUrl;
        textView.setText(moodleUrl != null ? moodleUrl : "https://lms.example");

        // The handlers are static helpers that receive the activity explicitly.
        binding.btnActivateLicense.setOnClickListener(view -> handleActivateClick(this, view));
        binding.btnScanQr.setOnClickListener(view -> handleScanClick(this, view));
        binding.btnResolveCode.setOnClickListener(view -> handleSaveServerClick(this, view));
    }

    /**
     * Trims the typed key and starts activation only when something is left, so a blank or
     * all-space key does nothing.
     */
    private static final void handleActivateClick(LoginActivity activity, View view) {
        String rawToken = activity.binding.etActivationKey.getText().toString();
        // Trimming removes spaces copied along with a pasted key before it reaches the license
        // task.
        String token = StringsKt.trim(rawToken).toString();
        if (token.length() > 0) {
            activity.activateLicense(token);
        }
    }

    private static final void handleScanClick(LoginActivity activity, View view) {
        activity.startQrScanner();
    }

    /**
     * Does two independent things: it saves a non-empty trimmed server URL, then resolves the
     * short code if one was typed. Either can happen without the other.
     */
    private static final void handleSaveServerClick(LoginActivity activity, View view) {
        String urlInput = activity.binding.etServerUrl.getText().toString();
        String urlTrimmed = StringsKt.trim(urlInput).toString();
        // An empty or whitespace-only URL leaves the stored moodle_url unchanged instead of
        // clearing it.
        if (urlTrimmed.length() > 0) {
            String urlClean = StringsKt.trim(urlTrimmed).toString();
            if (urlClean.length() != 0) {
                SharedPreferences prefs = activity.getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE);
                prefs.edit().putString("moodle_url", urlClean).apply();
            }
        }

        // The short code is passed on exactly as typed, with no trimming, and an empty field skips
        // the lookup.
        String shortCode = activity.binding.etShortCode.getText().toString();
        if (shortCode.length() > 0) {
            activity.resolveShortCode(shortCode);
        }
    }

    /**
     * Picks the panel to show from the stored status and expiry, then starts a background sync, a
     * full recheck, or nothing.
     */
    private final void checkLicenseStatus() {
        SharedPreferences prefs = getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE);
        String savedToken = prefs.getString("academy_token", "");
        savedToken = savedToken != null ? savedToken : "";

        String savedStatus = prefs.getString("license_status", "");
        savedStatus = savedStatus != null ? savedStatus : "";

        // Expiry is stored in Unix seconds, and 0 (also the default when the key is missing) means
        // no expiry.
        long expiryTs = prefs.getLong("expiry_date_ts", 0L);

        boolean isValidLocal = false;

        // Only the exact status "active" can count as valid. Any other value, including the
        // default empty string, goes to the else path.
        if (savedStatus.equals("active")) {
            if (expiryTs <= 0L) {
                isValidLocal = true;
            } else {
                // Converts milliseconds to seconds to match the stored value. Example: expiry 1000
                // with now at 2000 seconds makes the license invalid, and when the expiry equals
                // now it is also invalid.
                long currentSec = System.currentTimeMillis() / 1000L;
                if (currentSec < expiryTs) {
                    isValidLocal = true;
                } else {
                    isValidLocal = false;
                }
            }
        }

        // A valid license shows the scan panel at once and only syncs in the background. An
        // invalid one with a saved token runs autoCheckLicense, and with no token it shows the
        // activation panel.
        if (isValidLocal) {
            showScanLayout();
            if (savedToken.length() > 0) {
                syncLicenseInBackground(savedToken);
            }
        } else {
            if (savedToken.length() > 0) {
                autoCheckLicense(savedToken);
            } else {
                showActivationLayout();
            }
        }
    }

    /**
     * The two panels are shown one at a time: this one hides the scan panel.
     */
    public final void showActivationLayout() {
        binding.layoutLicenseActivation.setVisibility(View.VISIBLE);
        binding.layoutScanQr.setVisibility(View.GONE);
    }

    /**
     * Hides activation, shows the scan panel, and fills in the device ID and a status line built
     * from the stored expiry.
     */
    public final void showScanLayout() {
        binding.layoutLicenseActivation.setVisibility(View.GONE);
        binding.layoutScanQr.setVisibility(View.VISIBLE);
        binding.tvActiveHardwareId.setText("كود الجهاز: ".concat(DeviceIdProvider.getDeviceId(this)));

        SharedPreferences prefs = getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE);
        long expiryTs = prefs.getLong("expiry_date_ts", 0L);
        String expiryDateStr = "";

        // A missing or zero expiry leaves the date empty, so the status line falls back to the
        // undated wording.
        if (expiryTs > 0L) {
            try {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
                // Seconds to milliseconds for Date: 1,700,000,000 becomes 1,700,000,000,000. The
                // date is formatted in the device's default time zone.
                long ms = expiryTs * 1000L;
                java.util.Date date = new java.util.Date(ms);
                expiryDateStr = sdf.format(date);
            } catch (Exception e) {
            }
        }

        // Any formatting failure was swallowed above and leaves the string empty, so it ends in
        // the same undated message.
        if (expiryDateStr.length() > 0) {
            binding.tvLicenseStatus.setText("الترخيص سارٍ حتى: ".concat(expiryDateStr));
        } else {
            binding.tvLicenseStatus.setText("الترخيص سارٍ (جلسة/غير محدد المدة)");
        }
    }

    /**
     * Limits scanning to QR codes, with a prompt, a beep and a locked orientation. The result
     * arrives asynchronously in handleQrResult.
     */
    private final void startQrScanner() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("امسح كود الاختبار");
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        // Launching is only valid because the launcher was registered in the constructor.
        qrScannerLauncher.launch(options);
    }

    /**
     * Called by the result launcher. Null contents mean the user backed out of the scanner, and
     * nothing happens.
     */
    private static final void handleQrResult(LoginActivity activity, ScanIntentResult result) {
        String contents = result.getContents();
        if (contents != null) {
            activity.handleScannedUrl(contents);
        }
    }

    /**
     * Accepts two payload kinds: a JSON object carrying client_token, which starts activation, or
     * a URL with a sanadtoken query parameter, which opens MainActivity. Any exception becomes a
     * toast.
     */
    private final void handleScannedUrl(String result) {
        try {
            String cleanResult = StringsKt.trim(result).toString();
            // A JSON object without a non-empty client_token is not rejected here. It falls
            // through to URL parsing, has no query parameter, and ends in the missing-token toast.
            if (cleanResult.startsWith("{") && cleanResult.endsWith("}")) {
                JSONObject jsonObj = new JSONObject(cleanResult);
                String clientToken = jsonObj.optString("client_token", "");
                // The token is also written into the key field, so activateLicense sees the same
                // value the user now sees.
                if (!clientToken.isEmpty()) {
                    binding.etActivationKey.setText(clientToken);
                    Toast.makeText(this, "تم قراءة بيانات التفعيل السريع بنجاح (Zero-Touch)", Toast.LENGTH_SHORT).show();
                    activateLicense(clientToken);
                    return;
                }
            }

            // The untrimmed scan text is parsed, and it is also passed on as START_URL below.
            Uri parsedUri = Uri.parse(result);
            String rToken = parsedUri.getQueryParameter("sanadtoken");
            rToken = rToken != null ? rToken : "";
            if (rToken.length() == 0) {
                Toast.makeText(this, "رمز الجلسة غير موجود في الكود الممسوح", Toast.LENGTH_LONG).show();
                return;
            }

            // Falls back to "1" whenever the token does not yield a quiz ID.
            String quizId = getQuizIdFromToken(rToken);

            Intent intent = new Intent(this, MainActivity.class);
            // The whole scanned string becomes MainActivity's start page, and the session token
            // and quiz ID travel as separate extras.
            intent.putExtra("START_URL", result);
            intent.putExtra("SESSION_TOKEN", rToken);
            intent.putExtra("QUIZ_ID", quizId);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "خطأ في قراءة رمز الاستجابة السريعة: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like the other license methods, this starts a LicenseActivationTask on the main dispatcher.
     * It differs only in the input string and the trailing integer.
     */
    private final void resolveShortCode(String shortCode) {
        BuildersKt.launch(this.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new LicenseActivationTask(this, shortCode, null, 2));
    }

    /**
     * Hides the status and navigation bars, which swipe back in only briefly. onResume calls this
     * each time the screen comes back.
     */
    private final void enableImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * Handles only intents whose data has scheme "selnonia-kiosk" and host "launch" or
     * "launch-quiz". Other intents, or ones with no data, are ignored.
     */
    private final void handleDeepLink(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null && Intrinsics.areEqual(data.getScheme(), "selnonia-kiosk")) {
                String host = data.getHost();
                // Both host names take the same path with the same parameters.
                if (Intrinsics.areEqual(host, "launch") || Intrinsics.areEqual(host, "launch-quiz")) {
                    // Token lookup order is token, then sanadtoken, then session_token. The first
                    // one present wins, even if it is empty.
                    String token = data.getQueryParameter("token");
                    if (token == null) {
                        token = data.getQueryParameter("sanadtoken");
                        if (token == null) {
                            token = data.getQueryParameter("session_token");
                            if (token == null) {
                                token = "";
                            }
                        }
                    }

                    // An explicit quiz_id or quizid comes first. Otherwise it is taken from the
                    // token, and with no token it is left empty.
                    String quizId = data.getQueryParameter("quiz_id");
                    if (quizId == null) {
                        quizId = data.getQueryParameter("quizid");
                        if (quizId == null) {
                            if (token.length() > 0) {
                                quizId = getQuizIdFromToken(token);
                            } else {
                                quizId = "";
                            }
                        }
                    }

                    // start_url is preferred over base_url, and a missing base_url becomes an
                    // empty string that triggers the fallback below.
                    String passedUrl = data.getQueryParameter("start_url");
                    if (passedUrl == null) {
                        passedUrl = data.getQueryParameter("base_url");
                        passedUrl = passedUrl != null ? passedUrl : "";
                    }

                    // With no URL passed, the stored server URL is used instead, and the quiz path
                    // is added only when a quiz ID is known.
                    if (passedUrl.length() == 0) {
                        SharedPreferences prefs = getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE);
                        passedUrl = prefs.getString("moodle_url", "https://lms.example");
                        passedUrl = passedUrl != null ? passedUrl : "https://lms.example";
                        if (quizId.length() > 0) {
                            // Example: quiz_id=7 and no start_url gives the stored server URL
                            // followed by "/mod/quiz/view.php?id=7".
                            passedUrl = new StringBuilder(passedUrl).append("/mod/quiz/view.php?id=").append(quizId).toString();
                        }
                    }

                    // Without a token nothing is launched, even if a URL and quiz ID were found.
                    if (token.length() > 0) {
                        Toast.makeText(this, "جاري فتح الاختبار عبر الرابط المباشر...", Toast.LENGTH_SHORT).show();
                        Intent launchIntent = new Intent(this, MainActivity.class);
                        launchIntent.putExtra("START_URL", passedUrl);
                        launchIntent.putExtra("SESSION_TOKEN", token);
                        launchIntent.putExtra("QUIZ_ID", quizId);
                        // Marks the launch so MainActivity can tell a deep-link start from a QR
                        // scan.
                        launchIntent.putExtra("LAUNCHED_FROM_DEEP_LINK", true);
                        startActivity(launchIntent);
                    }
                }
            }
        }
    }

    /**
     * Handles a deep link that arrives while this activity is already running.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this link instead of the
        // one that first started the activity.
        setIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Launched by checkLicenseStatus when there is a saved token but the stored license is not
     * currently valid.
     */
    private final void autoCheckLicense(String token) {
        BuildersKt.launch(this.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new LicenseActivationTask(this, token, null, 1));
    }

    private final void syncLicenseInBackground(String token) {
        BuildersKt.launch(this.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new LicenseActivationTask(this, token, null, 3));
    }

    /**
     * Started by the activate button and by the JSON branch of a QR scan.
     */
    private final void activateLicense(String token) {
        BuildersKt.launch(this.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new LicenseActivationTask(this, token, null, 0));
    }

    /**
     * Splits the token on ".", decodes the first segment as URL-safe Base64 without padding,
     * parses it as JSON and returns its "q" field. The fallback is "1".
     */
    private final String getQuizIdFromToken(String token) {
        try {
            // An empty token still splits into one empty segment. That decodes to an empty string,
            // the JSON parser rejects it, and the catch returns "1".
            List<String> parts = StringsKt.split(token, new String[]{"."}, false, 0);
            String quizId = "1";
            if (!parts.isEmpty()) {
                String payload = parts.get(0);
                // A segment that is not valid Base64 makes decode throw, so it also ends in the
                // catch below.
                String decoded = new String(Objects.requireNonNull(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)), Charsets.UTF_8);
                JSONObject jsonObj = new JSONObject(decoded);
                quizId = jsonObj.optString("q", "1");
            }
            return quizId;
        } catch (Exception e) {
            // Any decode or parse failure gives "1", so callers always receive a non-empty quiz
            // ID.
            return "1";
        }
    }

    /**
     * Immersive mode is applied on every resume. Kiosk mode starts only when the kiosk manager's
     * device policy manager reports this package as device owner.
     */
    @Override
    public void onResume() {
        super.onResume();
        enableImmersiveSticky();
        KioskManager manager = this.kioskManager;
        if (manager != null) {
            // Without device-owner rights the activity stays in immersive mode only, and kiosk
            // mode is not started.
            if (manager.devicePolicyManager.isDeviceOwnerApp(manager.packageName)) {
                manager.startKiosk(this);
                return;
            }
            return;
        }
        // Reached only if onCreate returned before assigning kioskManager.
        Intrinsics.throwUninitializedPropertyAccessException("kioskManager");
        throw null;
    }

    /**
     * Cancels the scope before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        // Stops any license task still running, since each one holds a reference to this activity.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
