/*
 * Plain JUnit checks, without Robolectric, of the rule objects. They cover which links
 * DownloadPolicy accepts and how it cleans names, which URLs PortalOrigin trusts, and how
 * UpdatePolicy bounds manifest fields, compares versions and verifies a copied APK.
 */
package com.cylenex.portal

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun downloadPolicyAcceptsWhatDownloadsHandleAndCleansNames() {
        listOf("blob:https://site.example/4f1c", "data:text/csv;base64,YQ==", "https://site.example/a.pdf")
            .forEach { assertTrue(it, DownloadPolicy.accepts(it)) }
        listOf("blob:https://other.example/4f1c", "blob:http://site.example/4f1c", "http://site.example/a.pdf", "file:///sdcard/a.pdf")
            .forEach { assertFalse(it, DownloadPolicy.accepts(it)) }
        // Separators are removed, not resolved: ../etc/passwd becomes ..etcpasswd, and trimming
        // then drops the leading dots.
        assertEquals("etcpasswd", DownloadPolicy.safeName("../etc/passwd"))
        assertEquals("rapor 2024.pdf", DownloadPolicy.safeName("rapor\u0000 2024\n.pdf"))
        assertEquals("a".repeat(120), DownloadPolicy.safeName("a".repeat(500)))
        // Removing the slashes leaves a space, two dots and a space; trimming empties that, so the
        // fallback name comes back.
        assertEquals("GuaPortal-dosya", DownloadPolicy.safeName(" \\/.. "))
    }

    @Test
    fun portalOriginTrustsOnlyThePortal() {
        listOf("https://site.example/", "https://site.example:443/a?b=c")
            .forEach { assertTrue(it, PortalOrigin.isTrusted(it)) }
        // An explicit port 443 passes above, but another port, user info, plain http, null and an
        // unencoded space are each refused.
        listOf("http://site.example/", "https://other.example/", "https://site.example:8443/", "https://user@site.example/", null, "https://site.example/a b")
            .forEach { assertFalse("$it", PortalOrigin.isTrusted(it)) }
    }

    @Test
    fun updatePolicyBoundsComparesAndVerifies() {
        val apk = "apk".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // sizeBytes 3 and sha describe the three-byte apk, so copyVerified below accepts exactly
        // those bytes.
        val good = UpdateMetadata(42, "1.4.2", "https://site.example/gua-mobile-update/GuaPortal-1.4.2.apk", sha, 3, 26, "Notlar")
        assertTrue(UpdatePolicy.valid(good))
        // Each copy breaks one field of good: a code of zero or past the Int range, a short name,
        // another host, a query, a path outside the update folder, a short hash, a size of zero or
        // above maximumSize, minSdk 23, or notes of 2001 characters.
        listOf(
            good.copy(versionCode = 0), good.copy(versionCode = Int.MAX_VALUE + 1L), good.copy(versionName = "1"),
            good.copy(apkUrl = "https://updates.example/gua-mobile-update/GuaPortal-1.4.2.apk"),
            good.copy(apkUrl = good.apkUrl + "?v=2"), good.copy(apkUrl = "https://site.example/GuaPortal-1.4.2.apk"),
            good.copy(sha256 = "abc"), good.copy(sizeBytes = 0), good.copy(sizeBytes = UpdatePolicy.maximumSize + 1),
            good.copy(minSdk = 23), good.copy(notes = "n".repeat(2001)),
        ).forEach { assertFalse("$it", UpdatePolicy.valid(it)) }
        // 41 is below versionCode 42 and 26 meets minSdk 26. An equal code, or 25 below minSdk, is
        // not newer.
        assertTrue(UpdatePolicy.newer(good, 41, 26))
        assertFalse(UpdatePolicy.newer(good, 42, 26))
        assertFalse(UpdatePolicy.newer(good, 41, 25))
        val output = ByteArrayOutputStream()
        UpdatePolicy.copyVerified(apk.inputStream(), output, good)
        assertArrayEquals(apk, output.toByteArray())
        // An input that is too long, one that is too short, and one of the right length with the
        // wrong hash all throw.
        listOf("apk!", "ap", "apx").forEach {
            assertThrows(IllegalStateException::class.java) { UpdatePolicy.copyVerified(it.byteInputStream(), ByteArrayOutputStream(), good) }
        }
    }
}
