/*
 * Builds a user-agent string from the app label, package, installer, device and Android version,
 * and replaces characters not allowed in a header value.
 */
package app.ads

import android.content.Context
import android.os.Build

class UserAgent {

    companion object UserAgentCompanion {
        fun buildUserAgent(urlFrom: String?, context: Context): String {
            val info = context.packageManager
            val appInfo = context.applicationInfo
            val stringId = appInfo.labelRes
            // A non-null urlFrom replaces the app name. A labelRes of 0 means the label is read
            // from nonLocalizedLabel.
            val appName = urlFrom ?: (if (stringId == 0) appInfo.nonLocalizedLabel.toString() else context.getString(stringId))
            val ua = StringBuilder(
                    "$appName|${context.packageName}"
            ).append(" / ").append("4.5").append('(').append(41).append("); ").append(
                    info.getInstallerPackageName(context.packageName)
                            ?: String(byteArrayOf(83, 116, 97, 110, 100, 65, 108, 111, 110, 101, 73, 110, 115, 116, 97, 108, 108), Charsets.UTF_8)).append("; (").append(Build.MANUFACTURER).append("; ").append(
                    Build.MODEL).append("; SDK ").append(
                    Build.VERSION.SDK_INT).append("; Android ").append(Build.VERSION.RELEASE).append(')')
            // Control characters are replaced with spaces so the value is a valid header
            return buildString(ua.length) {
                for (element in ua.iterator()) {
                    // Characters below 0x20 other than tab, and all from 0x7F up, become spaces,
                    // so a label "Café" ends up as "Caf ".
                    append(if (element <= '\u001F' && (element != '\t')) ' ' else (if (element >= '\u007F') ' ' else element))
                }
            }
        }

    }
}
