package com.selnonia.securebrowser.internal

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/** The views of activity_login that LoginActivity and LicenseActivationTask use. */
class ActivityLoginBinding(
    @JvmField val root: RelativeLayout,
    @JvmField val btnActivateLicense: Button,
    @JvmField val btnResolveCode: Button,
    @JvmField val btnScanQr: Button,
    @JvmField val etActivationKey: EditText,
    @JvmField val etServerUrl: EditText,
    @JvmField val etShortCode: EditText,
    @JvmField val layoutLicenseActivation: LinearLayout,
    @JvmField val layoutScanQr: LinearLayout,
    @JvmField val tvActiveHardwareId: TextView,
    @JvmField val tvHardwareId: TextView,
    @JvmField val tvLicenseStatus: TextView,
)
