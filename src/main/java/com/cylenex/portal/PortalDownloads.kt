/*
 * Saves downloads started in the portal WebView to a document the user picks. Ordinary links open
 * a create-document picker and then stream the response on one worker thread, sending the
 * WebView's cookies and user agent. For blob: and data: links, injected script first reads the
 * file into a base64 string under a random window key; that key is polled until ready, then read
 * out slice by slice into a cache file and copied to the chosen Uri. Only one download runs at a
 * time: activeKey, destination, pending and busy are main-thread state that finish() resets, and
 * close() ends all later work and toasts.
 */
package com.cylenex.portal

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

class PortalDownloads(
    private val activity: AppCompatActivity,
    private val web: WebView,
) {
    /**
     * One thread runs all file and network I/O, so a blob's chunk appends happen in order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Posts worker results back to the main thread, which is where WebView calls and the shared
     * fields are touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Registered while the object is built, as ActivityResult registration requires. The callback
     * stores the Uri first because the pending action reads destination.
     */
    private val picker =
        activity.registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            destination = uri
            val next = pending
            pending = null
            // A cancelled picker removes any blob data left in the page and frees the slot for
            // another download.
            if (uri == null) {
                activeKey?.let(::clear)
                finish()
            } else {
                next?.invoke()
            }
        }

    private var activeKey: String? = null
    private var destination: Uri? = null
    private var pending: (() -> Unit)? = null
    /**
     * Set in start and cleared only by finish(), so another start is refused until success,
     * failure or cancellation.
     */
    private var busy = false
    /**
     * Set once by close(); trusted(), notify() and clear() all check it.
     */
    private var closed = false

    private fun notify(text: String) {
        if (!closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Called on every ending path, including failed(), so the next download starts with no
     * leftover state.
     */
    private fun finish() {
        activeKey = null
        busy = false
        pending = null
        destination = null
    }

    /**
     * Both this controller and the page now shown must be live and on the trusted origin before
     * any script is injected or any download starts.
     */
    private fun trusted() = !closed && PortalOrigin.isTrusted(web.url)

    // Remembers the download name of blob:/data: links so the save dialog can suggest it.
    fun installBlobCapture() {
        if (!trusted()) return
        // The window flag stops a second install from wrapping click() again. The name is caught
        // from script calls to click() and, through a capture-phase listener, from user clicks on
        // a[download].
        web.evaluateJavascript("""
            (()=>{if(window.__guaDownloadCapture)return;window.__guaDownloadCapture=true;
            const originalClick=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(this.download&&(this.href.startsWith('blob:')||this.href.startsWith('data:')))window.__guaDownloadName=this.download;return originalClick.call(this);};
            document.addEventListener('click',e=>{const a=e.target.closest&&e.target.closest('a[download]');
            if(a && (a.href.startsWith('blob:')||a.href.startsWith('data:'))){window.__guaDownloadName=a.download;}},true);})();
        """.trimIndent(), null)
    }

    fun start(url: String?, disposition: String?, mime: String?) {
        if (!trusted() || url == null) return
        if (busy) {
            notify("Önce mevcut indirmeyi tamamlayın.")
            return
        }
        // Only blob URLs created by the portal's own https origin are treated as blobs here.
        val blob = url.startsWith("blob:https://site.example/")
        val data = url.startsWith("data:")
        if (!DownloadPolicy.accepts(url)) {
            notify("Bu dosya bağlantısı desteklenmiyor.")
            return
        }
        // Set before the picker opens, so every exit from here on must reach finish().
        busy = true
        // Read now on the main thread; the worker later sends both with each request and redirect
        // hop.
        val cookies = CookieManager.getInstance().getCookie("https://site.example")
        val agent = web.settings.userAgentString
        if (!blob && !data) {
            val filename = URLUtil.guessFileName(url, disposition, mime)
            // Runs only after the picker returns a Uri, because a cancel goes to finish() instead.
            pending = { saveHttp(url, cookies, agent) }
            try {
                picker.launch(DownloadPolicy.safeName(filename))
            } catch (_: Exception) {
                finish()
                notify("Dosya kaydetme ekranı açılamadı.")
            }
            return
        }
        // The page reads the blob into a base64 string stored under a random window key.
        val key = "gua" + UUID.randomUUID().toString().replace("-", "")
        activeKey = key
        // quote() gives a JSON string literal that is also valid JavaScript, so quotes or
        // backslashes in the URL stay inside the literal.
        val quoted = JSONObject.quote(url)
        // The slot starts as {ready:false}. Blobs over 32 MB and any fetch or read error set
        // error; on success, data holds the base64 text after the data-URL comma.
        web.evaluateJavascript("""
            (()=>{window['$key']={ready:false};fetch($quoted).then(r=>r.blob()).then(b=>{
            if(b.size>32*1024*1024)throw Error();const f=new FileReader();
            f.onload=()=>{window['$key']={ready:true,data:f.result.split(',')[1],name:window.__guaDownloadName||'GuaPortal-dosya'};};
            f.onerror=()=>{window['$key']={error:true};};f.readAsDataURL(b);
            }).catch(()=>{window['$key']={error:true};});})();
        """.trimIndent(), null)
        poll(key, 0)
    }

    /**
     * Polls every 250 ms; attempt runs from 0 to 120, giving up after about 121 checks, roughly 30
     * seconds.
     */
    private fun poll(key: String, attempt: Int) {
        if (!trusted() || attempt > 120) {
            clear(key)
            finish()
            notify("Dosya hazırlanamadı. Tekrar deneyin.")
            return
        }
        // Only the status fields are read back, not the data, so each poll reply stays small.
        web.evaluateJavascript("JSON.stringify((()=>{const s=window['$key'];return s?{ready:s.ready,error:s.error,name:s.name}:{};})())") { encoded ->
            if (closed) return@evaluateJavascript
            try {
                // The callback gets a JSON-encoded value, so the string literal is decoded once
                // and its contents are then parsed as the object.
                val status = JSONObject(JSONTokener(encoded).nextValue() as String)
                when {
                    status.optBoolean("error") -> {
                        clear(key)
                        finish()
                        notify("Dosya hazırlanamadı veya 32 MB sınırını aşıyor.")
                    }
                    status.optBoolean("ready") -> {
                        // The poll chain stops here, so this happens once per download; after a
                        // Uri is chosen, copyBlob starts at offset 0.
                        pending = { copyBlob(key, 0) }
                        try {
                            picker.launch(DownloadPolicy.safeName(status.optString("name", "GuaPortal-dosya")))
                        } catch (_: Exception) {
                            clear(key)
                            finish()
                            notify("Dosya kaydetme ekranı açılamadı.")
                        }
                    }
                    else -> handler.postDelayed({ poll(key, attempt + 1) }, 250)
                }
            } catch (_: Exception) {
                clear(key)
                finish()
                notify("Dosya hazırlanamadı.")
            }
        }
    }

    /**
     * Frees the page memory that holds the base64 data; skipped after close().
     */
    private fun clear(key: String) {
        if (!closed) web.evaluateJavascript("delete window['$key']", null)
    }

    // Pulls the base64 data from the page in 64 KB slices into a cache file, then copies it to the destination.
    private fun copyBlob(key: String, offset: Int, file: File = File(activity.cacheDir, "download-${UUID.randomUUID()}")) {
        if (!trusted()) {
            file.delete()
            finish()
            return
        }
        // Each slice is 65536 characters, a multiple of 4, so every slice decodes to whole bytes.
        // A 150000-character string is read as 65536, 65536, then 18928. A slot that is gone (the
        // page reloaded or navigated) gives null, which fails the cast below and so the save.
        web.evaluateJavascript("(window['$key']?(window['$key'].data||'').slice($offset,${offset + 65536}):null)") { encoded ->
            try {
                val chunk = JSONTokener(encoded).nextValue() as String
            worker.execute {
                try {
                    if (chunk.isNotEmpty()) file.appendBytes(Base64.decode(chunk, Base64.DEFAULT))
                    // A full slice may have more after it, so the next slice is requested back on
                    // the main thread. If the length is an exact multiple, the last request
                    // returns an empty slice and the copy finishes.
                    if (chunk.length == 65536) {
                        handler.post { copyBlob(key, offset + 65536, file) }
                        return@execute
                    }
                    // An empty file means the page held no data.
                    if (file.length() == 0L) throw IllegalStateException()
                    val target = destination ?: throw IllegalStateException()
                    // Mode "wt" truncates any existing content in the chosen document before the
                    // copy.
                    activity.contentResolver.openOutputStream(target, "wt")!!.use { output ->
                        FileInputStream(file).use { input -> input.copyTo(output) }
                    }
                    file.delete()
                    handler.post { clear(key); finish(); notify("Dosya kaydedildi.") }
                } catch (_: Exception) {
                    file.delete()
                    handler.post { clear(key); failed() }
                }
            }
            } catch (_: Exception) {
                file.delete()
                clear(key)
                failed()
            }
        }
    }

    /**
     * Every outcome posts finish() or failed() back to the main thread.
     */
    private fun saveHttp(url: String, cookies: String?, agent: String) {
        val target = destination ?: return
        worker.execute {
            var current = url
            var redirect = 0
            var connection: HttpURLConnection? = null
            try {
                // Redirects are followed by hand so every hop is checked against the trusted origin.
                while (true) {
                    check(PortalOrigin.isTrusted(current))
                    connection = (URL(current).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = false
                        connectTimeout = 20_000
                        readTimeout = 60_000
                        setRequestProperty("User-Agent", agent)
                        if (!cookies.isNullOrEmpty()) setRequestProperty("Cookie", cookies)
                    }
                    // Reading responseCode sends the request; only codes 301, 302, 303, 307 and
                    // 308 are followed.
                    val code = connection.responseCode
                    if (code !in listOf(301, 302, 303, 307, 308)) break
                    // At most five redirects: the sixth makes check throw, which leads to
                    // failed().
                    check(++redirect <= 5)
                    // Location is resolved against the current URL, so relative values work; the
                    // next pass checks the new URL against the origin.
                    current = URL(URL(current), connection.getHeaderField("Location") ?: error("redirect")).toString()
                    connection.disconnect()
                }
                // Non-2xx replies and text/html bodies (any charset parameter is ignored) are
                // treated as failures.
                check(connection.responseCode in 200..299 &&
                    connection.contentType?.substringBefore(';') != "text/html")
                activity.contentResolver.openOutputStream(target, "wt")!!.use { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(65_536)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Fails once more than 512 MB (536870912 bytes) has been read.
                            check(total <= 512L * 1024 * 1024)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                handler.post { finish(); notify("Dosya kaydedildi.") }
            } catch (_: Exception) {
                handler.post { failed() }
            } finally {
                connection?.disconnect()
            }
        }
    }

    private fun failed() {
        // Removes the partly written or empty document that the picker created; errors from the
        // delete are ignored.
        destination?.let { try { DocumentsContract.deleteDocument(activity.contentResolver, it) } catch (_: Exception) {} }
        finish()
        notify("Dosya kaydedilemedi. Oturumunuzu ve bağlantınızı kontrol edip tekrar deneyin.")
    }

    /**
     * Call when the owning screen goes away: queued posts are dropped and the worker accepts no
     * new tasks.
     */
    fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        worker.shutdown()
        pending = null
    }
}
