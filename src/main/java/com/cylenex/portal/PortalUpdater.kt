/*
 * Checks a JSON manifest for a newer build of this app, downloads and verifies the APK into the
 * cache, and hands it to the system installer once the user agrees. Network and file work run one
 * task at a time on a single-thread executor, while `busy`, `ready`, `prompted` and `lastCheck`
 * are changed on the main thread, with worker results posted back through a main-looper `Handler`.
 * `check()` fetches and validates the manifest, reuses or downloads the APK, and posts `offer()`.
 * The dialog's button calls `install()`, which verifies the file again before opening the
 * installer, going through the unknown-sources settings screen when permission is missing.
 * `close()` must be called when the activity ends so that late results are ignored.
 */
package com.cylenex.portal

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

internal class PortalUpdater(private val activity: AppCompatActivity) {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val dir = File(activity.cacheDir, "updates")
    /**
     * The verified APK always sits at this fixed path; a download replaces it by rename, and it is
     * deleted when stale or when it fails verification.
     */
    private val apk = File(dir, "update.apk")
    /**
     * Volatile because the worker thread reads it, while the other mutable fields are only touched
     * on the main thread.
     */
    @Volatile private var closed = false
    private var busy = false
    /**
     * -1 means no check has run yet; `elapsedRealtime` keeps the throttle unaffected by wall-clock
     * changes.
     */
    private var lastCheck = -1L
    private var ready: UpdateMetadata? = null
    private var prompted: Long? = null
    private var dialog: AlertDialog? = null

    /**
     * Activity-result registration must happen before the activity is started, so this updater has
     * to be built during activity setup. On return the result code is ignored and the install
     * permission is read again: if it is still denied a toast is shown, otherwise installation
     * resumes.
     */
    private val settings = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { _ ->
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            toast("Kurulum izni verilmedi. Güncelleme bir sonraki açılışta yeniden sunulacak.")
            return@registerForActivityResult
        }
        install()
    }

    /**
     * On API 28+ the signers come back in `signingInfo`, on older releases in `signatures`;
     * `signerHashes` reads whichever one applies.
     */
    private fun flags(): Int = if (Build.VERSION.SDK_INT >= 28) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }

    private fun version(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= 28) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }

    private fun currentInfo(): PackageInfo = activity.packageManager.getPackageInfo(
        activity.packageName,
        flags(),
    )

    /**
     * `getLong` and `getString` throw on a missing or mistyped field; only `notes` is optional.
     * Any thrown error is caught in `check()`, which ends that check with no update.
     */
    private fun manifest(json: JSONObject): UpdateMetadata {
        val value = UpdateMetadata(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            sha256 = json.getString("sha256"),
            sizeBytes = json.getLong("sizeBytes"),
            minSdk = json.getInt("minSdk"),
            notes = json.optString("notes", ""),
        )
        if (json.getString("applicationId") != activity.packageName) error("Package")
        if (!UpdatePolicy.valid(value)) error("Manifest")
        return value
    }

    private fun safeConnection(url: String): HttpURLConnection {
        val manifestUrl = "https://updates.example/gua-mobile-update/latest.json"
        // Only the fixed manifest address, or a trusted-origin URL under the update path, may be
        // opened.
        val safe = url == manifestUrl || (
            PortalOrigin.isTrusted(url) &&
                URL(url).path.startsWith("/gua-mobile-update/")
            )
        if (!safe) error("URL")
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx reply is not followed and then fails the callers' 200
            // checks.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 45_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "GuaPortal-Android-Updater")
        }
    }

    /**
     * Runs on the worker from `check()` while `busy` is set. The random part name keeps partial
     * files apart, and the outer `finally` removes a partial file on any failure; after a
     * successful rename that delete finds nothing.
     */
    private fun download(update: UpdateMetadata) {
        val temp = File(dir, "update-${UUID.randomUUID()}.part")
        try {
            temp.delete()
            val connection = safeConnection(update.apkUrl)
            try {
                if (connection.responseCode != 200) error("HTTP")
                val length = connection.contentLengthLong
                // -1 means the server sent no length, so only the streamed copy sees the real byte
                // count.
                if (length != -1L && length != update.sizeBytes) error("Size")
                FileOutputStream(temp).use { output ->
                    connection.inputStream.use { input ->
                        UpdatePolicy.copyVerified(input, output, update)
                    }
                }
            } finally {
                connection.disconnect()
            }
            // Re-reads the finished file from disk, which also checks package identity and signer,
            // not just the hash.
            if (!verified(temp, update)) error("Verification")
            if (closed) {
                temp.delete()
                return
            }
            if (!temp.renameTo(apk)) error("Move")
            main.post {
                if (!closed) {
                    ready = update
                    offer(update)
                }
            }
        } finally {
            temp.delete()
        }
    }

    /**
     * Call on the main thread, because the state it reads and sets is not synchronized. An update
     * that is already verified is offered again without any network access.
     */
    fun check() {
        if (closed || busy) return
        ready?.let {
            offer(it)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Example: last check at 100,000 ms and now 700,000 ms gives 600,000 < 900,000, so the
        // call returns.
        if (lastCheck >= 0 && now - lastCheck < 15 * 60_000L) return
        lastCheck = now
        busy = true
        worker.execute {
            try {
                val latest = safeConnection("https://updates.example/gua-mobile-update/latest.json")
                val manifest = try {
                    // Returning here still runs both `finally` blocks, so the connection is closed
                    // and `busy` is reset.
                    if (latest.responseCode != 200) return@execute
                    // Drops parameters such as a charset, then accepts only the exact JSON type.
                    val type = latest.contentType?.substringBefore(';')
                    if (type != "application/json") error("Type")
                    val bytes = latest.inputStream.use {
                        val buffer = ByteArrayOutputStream()
                        val data = ByteArray(2048)
                        while (true) {
                            val read = it.read(data)
                            if (read < 0) break
                            // Example: 15,000 bytes buffered plus a 2,048-byte read gives 17,048 >
                            // 16,384, so it aborts before writing.
                            if (buffer.size() + read > 16_384) error("Size")
                            buffer.write(data, 0, read)
                        }
                        buffer.toByteArray()
                    }
                    if (bytes.size > 16_384) error("Size")
                    manifest(JSONObject(String(bytes, Charsets.UTF_8)))
                } finally {
                    latest.disconnect()
                }
                if (closed) return@execute
                val current = currentInfo()
                if (!UpdatePolicy.newer(manifest, version(current), Build.VERSION.SDK_INT)) {
                    // The manifest is not newer or not supported on this device, so any cached APK
                    // is stale.
                    apk.delete()
                    return@execute
                }
                dir.mkdirs()
                // An APK left by an earlier run that still matches this manifest is reused without
                // downloading.
                if (verified(apk, manifest)) {
                    main.post {
                        if (!closed) {
                            ready = manifest
                            offer(manifest)
                        }
                    }
                } else {
                    apk.delete()
                    download(manifest)
                }
            } catch (_: Exception) {
                // A failed check is retried on a later call.
            } finally {
                // Posted so `busy` is cleared on the main thread after every outcome, letting a
                // later check run.
                main.post { busy = false }
            }
        }
    }

    /**
     * Each signer certificate is hashed with SHA-256 and written as two lowercase hex digits per
     * byte, a 64-character string. Missing signing data gives an empty set.
     */
    private fun signerHashes(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: return emptySet()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Any exception becomes `false`, so callers treat every failure the same way, as an invalid
     * file.
     */
    private fun verified(file: File, update: UpdateMetadata): Boolean = try {
        if (!file.isFile || file.length() != update.sizeBytes) error("Size")
        // Only the hash check matters here, the copied bytes are discarded.
        val discard = object : OutputStream() {
            override fun write(b: Int) = Unit
            override fun write(b: ByteArray, off: Int, len: Int) = Unit
        }
        file.inputStream().use { UpdatePolicy.copyVerified(it, discard, update) }
        val archive = activity.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            flags(),
        ) ?: error("APK")
        val current = currentInfo()
        // The archive must be this package, exactly the manifest's version code and name, newer
        // than the installed build, and have a known minSdk no higher than the device's. The `!=
        // false` makes a null minSdk count as a failure.
        if (
            archive.packageName != activity.packageName ||
            version(archive) != update.versionCode ||
            version(archive) <= version(current) ||
            archive.applicationInfo?.minSdkVersion?.let { it > Build.VERSION.SDK_INT } != false ||
            archive.versionName != update.versionName
        ) {
            error("Identity")
        }
        val incoming = signerHashes(archive)
        // Sets must be equal, so an added or removed signer fails. An empty set is rejected so
        // that two missing lists can't match.
        if (incoming.isEmpty() || incoming != signerHashes(current)) error("Signer")
        true
    } catch (_: Exception) {
        false
    }

    private fun offer(update: UpdateMetadata) {
        // `prompted` stops a second dialog for the same version code during this instance, even
        // after "later" is chosen.
        if (closed || prompted == update.versionCode) return
        // A dialog is never shown while the activity is not resumed.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        prompted = update.versionCode
        dialog = AlertDialog.Builder(activity)
            .setTitle("GuaPortal güncellemesi hazır")
            .setMessage(
                "${update.versionName} sürümü indirildi.\n\n${update.notes}\n\nKurulum " +
                    "Android onay ekranından tamamlanır.",
            )
            .setNegativeButton("Daha sonra", null)
            .setPositiveButton("Güncellemeyi kur") { _, _ -> install() }
            .show()
    }

    /**
     * Verifies again on the worker, because the cached file is read again at install time.
     */
    private fun install() {
        val update = ready ?: return
        if (closed || busy) return
        busy = true
        worker.execute {
            val valid = verified(apk, update)
            main.post {
                busy = false
                // The result is dropped if the updater was closed or the activity left the
                // foreground; `busy` is already cleared.
                if (closed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return@post
                }
                if (!valid) {
                    // The bad file and its metadata are discarded, so the next check fetches
                    // again.
                    ready = null
                    apk.delete()
                    toast("Güncelleme doğrulanamadı. Uygulamayı yeniden açıp tekrar deneyin.")
                    return@post
                }
                try {
                    // From API 26, installing needs per-app permission; the settings launcher
                    // resumes `install()` on return.
                    if (
                        Build.VERSION.SDK_INT >= 26 &&
                        !activity.packageManager.canRequestPackageInstalls()
                    ) {
                        AlertDialog.Builder(activity)
                            .setTitle("GuaPortal güncelleme izni")
                            .setMessage(
                                "Android ayarlarında GuaPortal için bu kaynaktan uygulama " +
                                    "yüklemeye izin verin. Sonra kuruluma dönebilirsiniz.",
                            )
                            .setNegativeButton("Vazgeç", null)
                            .setPositiveButton("Ayarları aç") { _, _ ->
                                settings.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${activity.packageName}"),
                                    ),
                                )
                            }
                            .show()
                        return@post
                    }
                    // The authority must match a `FileProvider` that the app declares and that
                    // covers the updates cache directory.
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.updates",
                        apk,
                    )
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                } catch (_: Exception) {
                    toast("Kurulum ekranı açılamadı. Lütfen tekrar deneyin.")
                }
            }
        }
    }

    private fun toast(text: String) {
        if (!closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    /**
     * A running worker task is not interrupted; its results are discarded through the `closed`
     * checks, and pending main-thread posts are removed.
     */
    fun close() {
        closed = true
        dialog?.dismiss()
        main.removeCallbacksAndMessages(null)
        worker.shutdown()
    }
}
