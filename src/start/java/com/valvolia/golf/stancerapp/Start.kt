// The start. Robolectric is the Android host here: it starts the app from its manifest as Android
// would (AppApplication, then the launcher MainActivity, run past its delayed start), pairs the
// stand-in board and answers the app's permission requests as the user's "Allow" would. Then it
// does the page's part, since the page's JavaScript cannot run under Robolectric: each line of the
// messages file, one JSON a line, goes to the `androidPlugin` bridge object as the page's
// postMessage would, and every javascript: URL the app loads into its web view (the page's
// answers) is printed. {"method":"wait","param":{"ms":N}} lets the looper and time run N ms.
package com.valvolia.golf.stancerapp

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.valvolia.golf.stancerapp.board.Board
import com.valvolia.golf.stancerapp.lib.HybridWebView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val host = AppHost().launch()
        Board("Stancer", "00:11:22:33:44:55").pair()
        File(System.getProperty("messages")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val message = JSONObject(line)
            if (message.getString("method") == "wait") {
                host.run(message.getJSONObject("param").getLong("ms"))
            } else {
                host.post(line)
            }
            host.answers.forEach { println(it) }
            host.answers.clear()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("messages", args[0])
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * Robolectric's WebView has no engine behind it, so its getHandler() gives null even once the
 * view is attached; on a device it gives the view's UI handler, as every View does.
 */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView

    @Implementation
    protected fun getHandler(): Handler? {
        val root = webView.rootView
        return if (root === webView) null else root.handler
    }
}

/** Runs the app in Robolectric as the device would, and catches what it loads into its web view. */
class AppHost {
    lateinit var activity: MainActivity
    val answers = mutableListOf<String>()
    /** How the user answers the app's permission requests. */
    var permissionAnswer = PackageManager.PERMISSION_GRANTED
    private var lastUrl: String? = null
    private var lastRequest: ShadowActivity.PermissionsRequest? = null

    fun launch(): AppHost {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        activity = Robolectric.buildActivity(launcher, intent).setup().get()
        run(1000)
        return this
    }

    /** Hands one message to the bridge as the page's postMessage does, then lets the app answer. */
    fun post(json: String) {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("androidPlugin")
        (bridge as HybridWebView.MyJavaScriptInterface).postMessage(json)
        run(200)
    }

    /** Lets real time and the main looper's clock run together for ms. */
    fun run(ms: Long) {
        val start = System.currentTimeMillis()
        var advanced = 0L
        do {
            drain()
            Thread.sleep(10)
            val elapsed = minOf(System.currentTimeMillis() - start, ms)
            ShadowSystemClock.advanceBy(Duration.ofMillis(elapsed - advanced))
            advanced = elapsed
        } while (advanced < ms)
        drain()
    }

    private fun drain() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            val url = shadowOf(activity.webView).lastLoadedUrl
            if (url !== lastUrl && url?.startsWith("javascript:") == true) answers += url
            lastUrl = url
            answerPermissions()
        }
    }

    private fun answerPermissions() {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === lastRequest) return
        lastRequest = request
        val permissions = request.requestedPermissions
        if (permissionAnswer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.application).grantPermissions(*permissions)
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { permissionAnswer })
    }
}
