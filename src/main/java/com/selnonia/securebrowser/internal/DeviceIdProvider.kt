package com.selnonia.securebrowser.internal

import android.content.Context
import java.util.UUID

/** A random id made on the first call and kept in the app's prefs, so every call gives the same. */
object DeviceIdProvider {
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("selnonia_license_prefs", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
