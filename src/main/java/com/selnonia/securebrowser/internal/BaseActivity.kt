package com.selnonia.securebrowser.internal

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

open class BaseActivity : ComponentActivity() {
    fun registerForActivityResult(contract: ScanContract, callback: ActivityResultCallback<ScanIntentResult>) =
        ScanResultLauncher(registerForActivityResult(contract as ActivityResultContract<ScanOptions, ScanIntentResult>, callback))
}

class ScanResultLauncher(private val launcher: ActivityResultLauncher<ScanOptions>) {
    fun launch(options: ScanOptions) = launcher.launch(options)
}
