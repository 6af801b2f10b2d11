package com.selnonia.securebrowser.internal

object StringUtils {
    @JvmStatic fun trim(text: CharSequence) = text.trim()

    @JvmStatic fun split(text: CharSequence, delimiters: Array<String>) = text.split(*delimiters)
}
