/*
 * Title-cases space-separated text, uppercasing each word's first character and lowercasing the
 * rest with Locale.ROOT.
 */
package ai.jalbevan.passiosdk.passiofood.utils

import java.util.Locale

object StringHelper {
    fun titleCase(realName: String): String {
        val names = realName.split(" ").dropLastWhile { it.isEmpty() }
        val stringBuilder = StringBuilder()

        for (name in names) {
            // Inner runs of spaces give empty tokens, kept as spaces, and every word gets a
            // trailing space, so "hELLO  wOrld" becomes "Hello  World ".
            if (name.isEmpty()) {
                stringBuilder.append(" ")
                continue
            }

            stringBuilder.append(name.substring(0, 1).uppercase(Locale.ROOT)).append(
                name.substring(1).lowercase(
                    Locale.ROOT
                )
            ).append(" ")
        }
        return stringBuilder.toString()
    }
}
