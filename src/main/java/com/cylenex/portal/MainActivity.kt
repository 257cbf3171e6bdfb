/*
 * The launcher activity: shows the portal in the WebView, hands its downloads to PortalDownloads
 * and checks for updates through PortalUpdater whenever it resumes.
 */
package com.cylenex.portal

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var downloads: PortalDownloads
    private lateinit var updater: PortalUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val web = findViewById<WebView>(R.id.main)
        // The portal's blob: downloads run script in the page.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Both register activity results, which must happen before the activity starts.
        downloads = PortalDownloads(this, web)
        updater = PortalUpdater(this)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                downloads.installBlobCapture()
            }
        }
        web.setDownloadListener { url, _, disposition, mime, _ -> downloads.start(url, disposition, mime) }
        web.loadUrl("https://site.example/")
    }

    override fun onResume() {
        super.onResume()
        updater.check()
    }

    override fun onDestroy() {
        downloads.close()
        updater.close()
        super.onDestroy()
    }
}
