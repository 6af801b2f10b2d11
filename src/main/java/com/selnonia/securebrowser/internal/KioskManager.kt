/*
 * Holds the device policy service and package name so that callers can check device ownership
 * before starting lock task.
 */
package com.selnonia.securebrowser.internal

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context

class KioskManager(activity: Activity) {
    @JvmField val devicePolicyManager = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    @JvmField val packageName: String = activity.packageName

    fun startKiosk(activity: Activity) = activity.startLockTask()
}
