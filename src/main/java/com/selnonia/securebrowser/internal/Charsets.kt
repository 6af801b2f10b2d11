package com.selnonia.securebrowser.internal

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

object Charsets {
    @JvmField val UTF_8: Charset = StandardCharsets.UTF_8
}
