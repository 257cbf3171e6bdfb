/*
 * The start of the app in its host here, standing in for the device's launcher: Robolectric runs
 * code only through its JUnit runner, so surefire runs this class (see README). It starts the
 * stand-in servers, publishes an update when -Dpublish=<versionName> is given, takes MainActivity
 * through its real lifecycle to resumed and prints what the app shows.
 */
package stubs

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.cylenex.portal.MainActivity
import com.cylenex.portal.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        PortalServer.start()
        System.getProperty("publish")?.let { PortalServer.publish(2, it) }
        val activity = launch()
        settle()
        println("Portal: " + activity.findViewById<WebView>(R.id.main).url)
        ShadowDialog.getLatestDialog()?.let { dialog ->
            val text = { id: Int -> dialog.findViewById<TextView>(id)?.text }
            println("Dialog: ${text(androidx.appcompat.R.id.alertTitle)}\n${text(android.R.id.message)}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }
}

/**
 * Installs the app signed by the maker's release key and takes MainActivity to resumed.
 */
fun launch(): MainActivity {
    signInstalled(RuntimeEnvironment.getApplication(), PortalServer.signer())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Waits, for 20 seconds at most, until the app's workers post to the main thread, then runs it.
 */
fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 20_000
    while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
    looper.idle()
}
