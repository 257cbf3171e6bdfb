/*
 * Robolectric tests of the update check that MainActivity runs on resume. PortalServer.publish
 * writes a signed APK and its manifest, launch() resumes the activity, and dialog() waits for the
 * alert with a given title. The tests follow the offer dialog, the install-permission detour on
 * the way to the installer, and the refusal of a bad APK.
 */
package com.cylenex.portal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PortalServer
import stubs.launch
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Starting empties the served folder, so no update is found unless a test publishes one.
     */
    @Before
    fun servers() = PortalServer.start()

    private fun dialog(title: String): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun resumingOffersAVerifiedUpdate() {
        val apk = PortalServer.publish(2, "1.1")
        val activity = launch()
        val message = dialog("GuaPortal güncellemesi hazır").findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.startsWith("1.1 sürümü indirildi.\n\n1.1 sürümünün notları"))
        // The downloaded APK is kept byte for byte in the cache before the dialog offers it.
        assertArrayEquals(apk.readBytes(), File(activity.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun installAsksForThePermissionThenOpensTheInstaller() {
        PortalServer.publish(2, "1.1")
        val activity = launch()
        // Denied after launch but before the click, so the install tap leads to the permission
        // dialog first.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        dialog("GuaPortal güncellemesi hazır").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialog("GuaPortal güncelleme izni").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click's posted work so the settings activity has started.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.cylenex.portal"), settings.data)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Permission is granted and the settings screen returns CANCELED. The installer still
        // opens, so the result code does not decide whether it does.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content URI under the app's updates authority with a read grant,
        // not a file path.
        assertEquals(Uri.parse("content://com.cylenex.portal.updates/updates/update.apk"), installer.data)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aMismatchedOrForeignApkIsNeitherOfferedNorKept() {
        // One manifest names a hash of 64 zeros that the file cannot match. The other APK is
        // signed by a key other than the installed app's signer.
        val publishers = listOf(
            { PortalServer.publish(2, "1.1") { it.put("sha256", "0".repeat(64)) } },
            { PortalServer.publish(2, "1.1", alias = "other") },
        )
        for (publish in publishers) {
            PortalServer.start()
            publish()
            val activity = launch()
            settle()
            // The APK was fetched, so each refusal happens after the download. The checks below
            // show that no dialog appears and no file is kept.
            assertTrue(PortalServer.requests.any { it.first.endsWith("/GuaPortal-1.1.apk") })
            assertNull(ShadowDialog.getLatestDialog())
            assertFalse(File(activity.cacheDir, "updates/update.apk").exists())
        }
    }
}
