/*
 * Stand-in for the app's servers, https://site.example (the portal's files and the update APKs)
 * and https://updates.example (the update manifest): one JDK HTTPS server on port 443 of this
 * machine serves the files under target/www for both names. stubs/hosts points the names here and
 * surefire's argLine trusts its certificate, which keytool makes on first use. Beside the files it
 * answers the redirects set in `moved` and keeps each request's path and headers in `requests`.
 * publish() is the maker's release step: an APK of the app made by aapt from its own manifest,
 * signed by jarsigner, and latest.json computed from that file.
 */
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object PortalServer {
    val root = File("target/www")
    val moved = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    private const val PASSWORD = "stubpass"
    private const val SIGNING_KEYS = "target/publish.p12"
    private var server: HttpsServer? = null

    /**
     * Starts the server once, and empties its folder, redirects and request log.
     */
    fun start() {
        root.deleteRecursively()
        root.mkdirs()
        moved.clear()
        requests.clear()
        if (server != null) return
        val tls = keys("target/stub.p12", "tls", "dns:site.example,dns:updates.example")
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance("PKIX").apply { init(tls, PASSWORD.toCharArray()) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                requests += path to exchange.requestHeaders
                val file = File(root, path)
                val target = moved[path]
                if (target != null) {
                    exchange.responseHeaders.add("Location", target)
                    exchange.sendResponseHeaders(302, -1)
                } else if (file.isFile) {
                    val type = mapOf("json" to "application/json", "html" to "text/html", "apk" to "application/vnd.android.package-archive")
                    exchange.responseHeaders.add("Content-Type", type[file.extension] ?: "application/octet-stream")
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    /**
     * The certificate that the maker signs releases with.
     */
    fun signer(): Certificate = keys(SIGNING_KEYS, "release").getCertificate("release")

    /**
     * Publishes versionCode and versionName of the app, signed by `alias` (`other` is a key of its
     * own, not the maker's); `edit` may change the manifest before it is written.
     */
    fun publish(versionCode: Long, versionName: String, alias: String = "release", edit: (JSONObject) -> Unit = {}): File {
        keys(SIGNING_KEYS, alias)
        val apk = File(root, "gua-mobile-update/GuaPortal-$versionName.apk")
        apk.parentFile.mkdirs()
        run("sh", "build.sh", apk.absolutePath, "--replace-version", "--version-code", "$versionCode", "--version-name", versionName)
        run("jarsigner", "-keystore", SIGNING_KEYS, "-storepass", PASSWORD, apk.path, alias)
        val bytes = apk.readBytes()
        val manifest = JSONObject()
            .put("applicationId", "com.cylenex.portal")
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("apkUrl", "https://site.example/gua-mobile-update/${apk.name}")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("sizeBytes", bytes.size)
            .put("minSdk", 24)
            .put("notes", "$versionName sürümünün notları")
        edit(manifest)
        File(root, "gua-mobile-update/latest.json").writeText(manifest.toString())
        return apk
    }

    /**
     * Makes the key `alias` in `store` with keytool unless it is there, then loads the store.
     */
    private fun keys(store: String, alias: String, names: String = "dns:site.example"): KeyStore {
        val file = File(store)
        if (!file.isFile || !KeyStore.getInstance(file, PASSWORD.toCharArray()).containsAlias(alias)) {
            run(
                "keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", alias, "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=$alias", "-ext", "SAN=$names",
            )
        }
        return KeyStore.getInstance(file, PASSWORD.toCharArray())
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }
}
