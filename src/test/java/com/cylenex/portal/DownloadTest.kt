/*
 * Drives PortalDownloads through a launched MainActivity under Robolectric: download() fires the
 * WebView's download listener, page() answers each script the app evaluates, pick() plays the
 * document picker and toast() waits for the outcome. The shadow WebView runs no page script, so a
 * blob or data: download needs one page() call for each script the app sends, in the order it
 * sends them. The activity, the WebView and answered are per-test state that open() rebuilds. Each
 * test compares saved bytes only after waiting for the success toast.
 */
package com.cylenex.portal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.PortalServer
import stubs.launch

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    /**
     * The callback page() last answered. The shadow keeps returning it until the app evaluates a
     * new script, so page() compares by identity to tell a fresh request from the old one.
     */
    private var answered: ValueCallback<String>? = null
    /**
     * Toast text expected for every failed save here, whether it comes from an HTTP error, an HTML
     * response or a broken slice read.
     */
    private val failed = "Dosya kaydedilemedi. Oturumunuzu ve bağlantınızı kontrol edip tekrar deneyin."

    @Before
    fun open() {
        PortalServer.start()
        activity = launch()
        web = activity.findViewById(R.id.main)
        // Fired by hand because the shadow WebView never finishes a load; this makes the app
        // install its blob capture script before any test downloads.
        shadow().webViewClient.onPageFinished(web, web.url)
    }

    private fun shadow(): ShadowWebView = shadowOf(web)

    /**
     * Passes no content disposition and an empty MIME type, so the app has no header to take a
     * name from.
     */
    private fun download(url: String) = shadow().downloadListener.onDownloadStart(url, "", null, "", 0)

    /**
     * Plays the page: waits for the app's next script that wants an answer and answers it with
     * `value(script)`, JSON-encoded as the WebView hands it on.
     */
    private fun page(value: (String) -> String?) {
        waitFor { shadow().lastEvaluatedJavascriptCallback.let { it != null && it !== answered } }
        answered = shadow().lastEvaluatedJavascriptCallback
        // A null answer becomes the JSON literal null. Otherwise JSONObject.quote wraps and
        // escapes the text, so {} arrives in quotes, the way evaluateJavascript delivers a string
        // result.
        answered!!.onReceiveValue(value(shadow().lastEvaluatedJavascript)?.let(JSONObject::quote) ?: "null")
    }

    /**
     * Runs the app's script in a page that was reloaded, so its window holds nothing the app left.
     */
    private fun reloaded(script: String): String? =
        Context.enter().use { it.evaluateString(it.initStandardObjects(), "var window={};$script", "page", 1, null)?.toString() }

    /**
     * Plays the user's pick in the document picker that the app opened, and returns what the
     * document's provider receives.
     */
    private fun pick(): ByteArrayOutputStream {
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // Names the document after the picker's EXTRA_TITLE, so the URI shows which name the app
        // suggested.
        val document = Uri.parse("content://documents/" + picker.getStringExtra(Intent.EXTRA_TITLE))
        val output = ByteArrayOutputStream()
        // Whatever the app writes through the content resolver to that URI lands in output, which
        // the caller compares after the success toast.
        shadowOf(activity.contentResolver).registerOutputStream(document, output)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        return output
    }

    private fun toast(text: String) {
        waitFor { ShadowToast.getTextOfLatestToast() == text }
        // Clearing matters when the same text is expected twice in a row, as the failure toast is,
        // so a stale toast cannot satisfy the next wait.
        ShadowToast.reset()
    }

    @Test
    fun aPortalLinkIsSavedWithTheSessionCookiesThroughARedirect() {
        val bytes = Random(7).nextBytes(200_000)
        File(PortalServer.root, "dosyalar/rapor.pdf").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // The server answers 302 on the download path, so the assertions below show the app
        // followed the redirect and sent the cookie and user agent on that second request.
        PortalServer.moved["/indir/rapor.pdf"] = "/dosyalar/rapor.pdf"
        CookieManager.getInstance().setCookie("https://site.example", "oturum=7f3a")
        download("https://site.example/indir/rapor.pdf")
        val document = pick()
        toast("Dosya kaydedildi.")
        assertArrayEquals(bytes, document.toByteArray())
        val headers = PortalServer.requests.single { it.first == "/dosyalar/rapor.pdf" }.second
        assertEquals("oturum=7f3a", headers.getFirst("Cookie"))
        assertEquals(web.settings.userAgentString, headers.getFirst("User-Agent"))
    }

    @Test
    fun aBlobIsReadFromThePageInSlices() {
        val bytes = Random(8).nextBytes(100_000)
        val base64 = Base64.getEncoder().encodeToString(bytes)
        // Extracts slice(from,to) from the app's script and returns that range of the base64 text,
        // clamped to its end. The 100,000 bytes make 133,336 characters, which the app asks for in
        // the three slices answered below.
        val slice = { script: String ->
            val (from, to) = Regex("slice\\((\\d+),(\\d+)\\)").find(script)!!.destructured
            base64.substring(from.toInt(), minOf(to.toInt(), base64.length))
        }
        download("blob:https://site.example/5d0c")
        // The first answer lacks ready, after which the app sends another script. The ready
        // answer's name becomes the picker's title.
        page { "{}" }
        page { """{"ready":true,"name":"tablo.bin"}""" }
        val document = pick()
        repeat(3) { page(slice) }
        toast("Dosya kaydedildi.")
        assertArrayEquals(bytes, document.toByteArray())
        // A reload between slices drops the page's data: the save fails rather than keep a part.
        download("blob:https://site.example/5d0c")
        page { """{"ready":true,"name":"tablo.bin"}""" }
        pick()
        page(slice)
        // Answers the second slice with whatever the app's script yields in an empty window.
        page(::reloaded)
        toast(failed)
    }

    @Test
    fun refusedFailedAndCancelledDownloadsEndAndFreeTheSlot() {
        // Another origin fails DownloadPolicy.accepts and is refused at once.
        download("https://other.example/rapor.pdf")
        toast("Bu dosya bağlantısı desteklenmiyor.")
        download("https://site.example/yok.pdf")
        // The missing file's download is still waiting for its picker, so this second link is
        // turned away instead of queued.
        download("https://site.example/ikinci.pdf")
        toast("Önce mevcut indirmeyi tamamlayın.")
        pick()
        toast(failed)
        // An HTML page served with status 200 ends in the same failure toast as the 404 above.
        File(PortalServer.root, "oturum.html").writeText("<html>Oturum açın</html>")
        download("https://site.example/oturum.html")
        pick()
        toast(failed)
        download("https://site.example/iptal.pdf")
        // Cancelling the picker shows nothing. The data: download below reaching its script shows
        // that the slot was released.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        download("data:text/plain;base64,eA==")
        // An error answer ends the data: download with a toast of its own, distinct from failed.
        page { """{"error":true}""" }
        toast("Dosya hazırlanamadı veya 32 MB sınırını aşıyor.")
    }
}
