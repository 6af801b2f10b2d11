/*
 * Exposes findViewById as a static call that returns null when the view is absent.
 */
package com.selnonia.securebrowser.internal

import android.view.View

object ViewFinder {
    @JvmStatic fun find(view: View, id: Int): View? = view.findViewById(id)
}
