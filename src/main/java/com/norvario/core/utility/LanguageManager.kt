/*
 * Maps the supported language codes to enum entries carrying their Locale.
 */
package com.norvario.core.utility

import java.util.Locale

/** The app's languages and their locales. */
object LanguageManager {
    enum class Language(val code: String, val locale: Locale) {
        ENGLISH("en", Locale.ENGLISH), SPANISH("es", Locale("es")), FRENCH("fr", Locale.FRENCH), ITALIAN("it", Locale.ITALIAN)
    }

    /**
     * An unknown or null code, such as "de", gives null.
     */
    fun getLanguageFromCode(code: String?): Language? = Language.entries.find { it.code == code }
}
