/*
 * Accepts only an https URL to the fixed portal host on the default port with no user info; null
 * or unparsable input gives false.
 */
package com.cylenex.portal

import java.net.URI

object PortalOrigin {
    fun isTrusted(value: String?): Boolean = try {
        val uri = URI(value.orEmpty())
        uri.scheme == "https" &&
            uri.host == "site.example" &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawUserInfo == null
    } catch (_: Exception) {
        false
    }
}
