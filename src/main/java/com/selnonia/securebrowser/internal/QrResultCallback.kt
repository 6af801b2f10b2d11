package com.selnonia.securebrowser.internal

interface QrResultCallback {
    fun onAllowedDomains(domains: List<String>)
}
