/*
 * Holds waitFor, the polling helper the Robolectric tests share. It also holds a test that
 * MainActivity loads the portal, installs its capture script once the page finishes and hands a
 * download to the document picker.
 */
package com.cylenex.portal

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer
import stubs.launch

/**
 * Runs the main thread, 250 ms of its clock a round, until `done` holds; fails after 20 seconds.
 */
internal fun waitFor(done: () -> Boolean) {
    // The 20 second limit is wall-clock time, while idleFor moves the main looper's own clock, so
    // delayed posts run without the test waiting that long. The sleep lets other threads progress.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsThePortalAndHandsItsDownloadsOn() {
        PortalServer.start()
        val activity = launch()
        val web = activity.findViewById<WebView>(R.id.main)
        assertEquals("https://site.example/", web.url)
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window.__guaDownloadCapture=true"))
        shadowOf(web).downloadListener.onDownloadStart(
            "https://site.example/indir", "", "attachment; filename=\"rapor\t2024.pdf\"", "application/pdf", 0,
        )
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // The tab in the disposition's file name is a control character, so safeName drops it.
        assertEquals("rapor2024.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
    }
}
