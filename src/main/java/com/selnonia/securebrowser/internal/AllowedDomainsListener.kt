/*
 * Receives the hosts that MainActivity limits its WebView's navigation to.
 */
package com.selnonia.securebrowser.internal

interface AllowedDomainsListener {
    fun onAllowedDomains(domains: List<String>)
}
