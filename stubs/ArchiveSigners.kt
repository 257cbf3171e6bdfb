/*
 * Host stand-in for the part of the package manager that Robolectric lacks: reading an APK's
 * signers. getPackageArchiveInfo with GET_SIGNING_CERTIFICATES answers with the package, version
 * and minSdk that Robolectric reads and the certificates of the file's own jarsigner signature,
 * which java.util.jar checks, so an altered, unsigned or mixed file is refused as on a device.
 * robolectric.properties registers it. signInstalled sets the installed build's signer, which is
 * host state too.
 */
package stubs

import android.app.ApplicationPackageManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.cert.Certificate
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ArchiveSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(path, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        // Reading an entry to its end checks its digest; every entry must have the same signers.
        val signers = try {
            JarFile(path).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                    .map { entry ->
                        jar.getInputStream(entry).use { it.readBytes() }
                        entry.certificates?.toList().orEmpty()
                    }
                    .distinct()
                    .singleOrNull()
            }
        } catch (_: SecurityException) {
            null
        }
        if (signers.isNullOrEmpty()) return null
        info.signingInfo = signingInfo(signers)
        return info
    }
}

fun signInstalled(context: Context, signer: Certificate) {
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
        signingInfo(listOf(signer))
}

private fun signingInfo(signers: List<Certificate>): SigningInfo =
    Shadow.newInstanceOf(SigningInfo::class.java).also { info ->
        Shadow.extract<ShadowSigningInfo>(info).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray())
    }
