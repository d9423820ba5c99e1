/*
 * Switches the app's language: the code becomes a Locale that is set as the process default and on
 * the resources configuration. Layout direction follows it, for example right-to-left for "ar".
 */
package co.telrimex.jalbevan_flutter.helpers

import android.content.Context
import java.util.Locale

object LocaleHelper {
    fun setLocale(context: Context, language: String) {
        val locale = Locale(language)
        val config = context.resources.configuration
        config.locale = locale
        Locale.setDefault(locale)
        config.setLayoutDirection(config.locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
