/*
 * Vets update metadata, then streams the APK while counting and hashing it. Both newer and
 * copyVerified rerun valid, so neither relies on earlier checks.
 */
package com.cylenex.portal

import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest

object UpdatePolicy {
    const val manifestUrl = "https://portal.example/gua-mobile-update/latest.json"
    /**
     * 100 MiB, that is 104,857,600 bytes.
     */
    const val maximumSize = 100L * 1024L * 1024L

    /**
     * A malformed apkUrl makes URI throw, which the catch turns into false.
     */
    fun valid(m: UpdateMetadata): Boolean = try {
        val uri = URI(m.apkUrl)
        // versionCode must fit a positive Int, and versionName takes two to four dotted numbers,
        // such as "1.4.2".
        m.versionCode in 1..Int.MAX_VALUE.toLong() &&
            m.versionName.matches(Regex("[0-9]+(?:\\.[0-9]+){1,3}")) &&
            m.versionName.length <= 32 &&
            PortalOrigin.isTrusted(m.apkUrl) &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.rawPath.matches(Regex("/gua-mobile-update/GuaPortal-[0-9]+(?:\\.[0-9]+){1,3}\\.apk")) &&
            m.sha256.matches(Regex("[a-fA-F0-9]{64}")) &&
            m.sizeBytes in 1..maximumSize &&
            m.minSdk in 24..100 &&
            m.notes.length <= 2000
    } catch (e: Exception) {
        false
    }

    /**
     * With installed 41, versionCode 42, minSdk 26 and sdk 24, the result is false.
     */
    fun newer(m: UpdateMetadata, installed: Long, sdk: Int): Boolean =
        valid(m) && m.versionCode > installed && m.minSdk <= sdk

    fun copyVerified(input: InputStream, output: OutputStream, m: UpdateMetadata) {
        check(valid(m)) { "Check failed." }
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        var written = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            written += read
            // Throws once the running count passes the declared size, before that chunk is
            // written.
            check(written <= m.sizeBytes && written <= maximumSize) { "Check failed." }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
        }
        // A short stream fails here.
        check(written == m.sizeBytes) { "Check failed." }
        // The hex is lowercase, so the comparison below ignores case.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        check(actual.equals(m.sha256, ignoreCase = true)) { "Check failed." }
    }
}
