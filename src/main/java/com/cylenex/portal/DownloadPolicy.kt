/*
 * Says which download links PortalDownloads can handle, and turns a suggested file name into a
 * document name for the save picker.
 */
package com.cylenex.portal

object DownloadPolicy {
    /**
     * A blob of the portal's own https origin, a data: URL, or a link to the trusted portal.
     */
    fun accepts(url: String): Boolean =
        url.startsWith("blob:https://site.example/") ||
            url.startsWith("data:") ||
            PortalOrigin.isTrusted(url)

    /**
     * Drops path separators and control characters, keeps at most 120 characters and trims
     * spaces and dots at either end; nothing left gives the name the blob script also uses.
     */
    fun safeName(name: String): String = name
        .replace(Regex("[/\\\\\\p{Cntrl}]"), "")
        .take(120)
        .trim { it.isWhitespace() || it == '.' }
        .ifEmpty { "GuaPortal-dosya" }
}
