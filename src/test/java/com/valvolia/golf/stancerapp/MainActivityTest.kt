/*
 * Checks MainActivity's bridge one page method at a time. Each test posts JSON as the page's
 * postMessage would, then reads either the javascript: callbacks AppHost caught, through answer,
 * or Robolectric shadows for intents, notifications, window flags, preferences and loaded URLs. A
 * fresh AppHost per test, made in the field initializer, has already run the launch and its 1000
 * ms, so the start's permission request is answered before any test acts. Methods that answer
 * later than the post's own 200 ms get an extra host.run.
 */
package com.valvolia.golf.stancerapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.sun.net.httpserver.HttpServer
import com.valvolia.golf.stancerapp.common.Conf
import com.valvolia.golf.stancerapp.common.SystemController
import com.valvolia.golf.stancerapp.lib.HybridWebView
import com.valvolia.golf.stancerapp.view.NotifyActivity
import com.valvolia.golf.stancerapp.view.WebActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost().launch()
    /**
     * Read through the host each time, since host.activity is a lateinit set by launch.
     */
    private val main get() = host.activity

    @Test
    fun startLoadsTopPageOverCanvasAndAsksBluetooth() {
        // Launch alone must leave the top page loaded, the web view stacked above the canvas (a
        // higher child index draws later), and Bluetooth connect asked for.
        assertEquals("file:///android_asset/www/index.html", shadowOf(main.webView).lastLoadedUrl)
        val base = main.canvasView.parent as ViewGroup
        assertTrue(base.indexOfChild(main.webView) > base.indexOfChild(main.canvasView))
        assertTrue(main.canvasView.rw > 0 && main.canvasView.scale > 0f)
        val asked = shadowOf(main).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.contains(Manifest.permission.BLUETOOTH_CONNECT))
    }

    @Test
    fun readyMarksAppInitialised() {
        // Cleared first, so the assertion proves that ready sets it. The answers must hold only
        // this callback, so the test expects launch to have caught no javascript: URL.
        SystemController.is_app_init = false
        host.post("""{"method":"ready"}""")
        assertEquals(listOf("javascript:window.hybridlibs._nativeCallback('ready', true)"), host.answers)
        assertTrue(SystemController.is_app_init)
    }

    @Test
    fun saveThenLoadKeepsValueAndUnknownKeyIsEmpty() {
        // The value holds an apostrophe, a backslash, a quote and a carriage return. load must
        // hand it back as a single-quoted JavaScript literal with each of these escaped, and an
        // unknown key as an empty literal.
        host.post("""{"method":"save","param":{"key":"k","value":"it's \\'\r"}}""")
        assertEquals("true", host.answer("save"))
        assertEquals("it's \\'\r", main.getSharedPreferences("hybridlibs_data", Context.MODE_PRIVATE).getString("k", null))
        host.post("""{"method":"load","param":{"key":"k"}}""")
        assertEquals("""'it\'s \\\'\r'""", host.answer("load"))
        host.post("""{"method":"load","param":{"key":"none"}}""")
        assertEquals("''", host.answer("load"))
    }

    @Test
    fun deviceInfoKeepsUuidAndMemoryInfoAnswers() {
        host.post("""{"method":"getDeviceInfo"}""")
        // Asked twice, so the uuid is shown to stay the same between calls and not only to be
        // present.
        val first = JSONObject(host.answer("getDeviceInfo")!!)
        host.post("""{"method":"getDeviceInfo"}""")
        val second = JSONObject(host.answer("getDeviceInfo")!!)
        assertEquals("android", first.getString("platform"))
        assertEquals(main.filesDir.absolutePath, first.getString("absolute_path"))
        assertTrue(first.getString("uuid").isNotEmpty())
        assertEquals(first.getString("uuid"), second.getString("uuid"))
        host.post("""{"method":"getMemoryInfo"}""")
        assertTrue(JSONObject(host.answer("getMemoryInfo")!!).has("totalMem"))
    }

    @Test
    fun imageAndHttpGetFetchOrAnswerFailure() {
        // Port 0 takes any free port. /img serves bytes 1, 2, 3, which base64 gives as AQID, and
        // every other path serves hello.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/img") byteArrayOf(1, 2, 3) else "hello".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        try {
            host.post("""{"method":"getImage","param":{"options":{"url":"$url/img"}}}""")
            assertEquals("'data:image/jpeg;base64,AQID'", host.answer("getImage"))
            host.post("""{"method":"httpGet","param":{"url":"$url/text"}}""")
            // httpGet answers after the post's own 200 ms, so it gets 500 ms more.
            host.run(500)
            assertEquals("'hello'", host.answer("httpGet"))
        } finally {
            server.stop(0)
        }
        // With the server stopped, the same URLs fail: getImage answers an empty literal and
        // httpGet answers false.
        host.post("""{"method":"getImage","param":{"options":{"url":"$url/img"}}}""")
        assertEquals("''", host.answer("getImage"))
        host.post("""{"method":"httpGet","param":{"url":"$url/text"}}""")
        host.run(500)
        assertEquals("false", host.answer("httpGet"))
    }

    @Test
    fun calibrationIsSavedLoadedAndRejectedWhenIncomplete() {
        // Each side spans 1800 counts over 180 degrees (2900 minus 1100, 3000 minus 1200), so both
        // ratios come out as 10.
        host.post("""{"method":"saveCalibration","param":{"calibrationLeftCenter":2000,"calibrationLeftIn90":2900,"calibrationLeftOut90":1100,"calibrationRightCenter":2100,"calibrationRightIn90":1200,"calibrationRightOut90":3000}}""")
        assertEquals("true", host.answer("saveCalibration"))
        // Overwritten, so loadCalibration must restore them from storage rather than echo the
        // current fields.
        SystemController.calibrationLeftCenter = 1
        SystemController.calibrationRightIn90 = 1
        host.post("""{"method":"loadCalibration"}""")
        val loaded = JSONObject(host.answer("loadCalibration")!!)
        assertEquals(2000, loaded.getInt("calibrationLeftCenter"))
        assertEquals(1200, loaded.getInt("calibrationRightIn90"))
        assertEquals(10f, SystemController.calibrationLeftAngleRatio, 0f)
        assertEquals(10f, SystemController.calibrationRightAngleRatio, 0f)

        // Only one of the six values is sent, so the save is rejected and the saved left center
        // stays 2000.
        host.post("""{"method":"saveCalibration","param":{"calibrationLeftCenter":500}}""")
        assertEquals("false", host.answer("saveCalibration"))
        assertEquals(2000, SystemController.calibrationLeftCenter)
    }

    @Test
    fun screenFlagAndBars() {
        host.post("""{"method":"keepScreenOn"}""")
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        host.post("""{"method":"keepScreenOff"}""")
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        host.post("""{"method":"setBarSetting","param":{"status_bar":false,"navigation_bar":true}}""")
        assertEquals("true", host.answer("setBarSetting"))
    }

    @Test
    fun browsersOpenExternallyAndInline() {
        host.post("""{"method":"openBrowser","param":{"url":"https://example.com/"}}""")
        // openBrowser hands the URL to another app through ACTION_VIEW.
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/", view.dataString)

        host.post("""{"method":"openInlineBrowser","param":{"url":"https://example.com/inline"}}""")
        val inline = shadowOf(main).nextStartedActivity
        // The inline browser is reached by child index: the page at 0, a bar with the close button
        // at 1, and the bottom bar at 2. With no history, back and forward start disabled, and the
        // reload button must sit within the screen width.
        val web = Robolectric.buildActivity(WebActivity::class.java, inline).setup().get()
        val base = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val page = base.getChildAt(0) as HybridWebView
        assertEquals("https://example.com/inline", shadowOf(page).lastLoadedUrl)
        val metrics = web.resources.displayMetrics
        assertEquals(metrics.widthPixels, page.layoutParams.width)
        assertTrue(page.layoutParams.height > 0)
        val bottomBar = base.getChildAt(2) as ViewGroup
        assertFalse(bottomBar.getChildAt(0).isEnabled || bottomBar.getChildAt(1).isEnabled)
        val reload = bottomBar.getChildAt(2).layoutParams as ViewGroup.MarginLayoutParams
        assertTrue(reload.leftMargin > 0 && reload.leftMargin + reload.width <= metrics.widthPixels)
        ((base.getChildAt(1) as ViewGroup).getChildAt(0) as Button).performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun linksToOwnSiteReloadWithHeadersEachTimeOthersWithout() {
        val client = shadowOf(main.webView).webViewClient
        // The proxy answers every call with the Uri, so it stands in for a request whose getUrl is
        // the tapped link.
        fun tap(url: String) = client.shouldOverrideUrlLoading(main.webView, Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        // Two pages in turn, so the token header must come with each load and not just the first.
        // true means the app loaded the link itself.
        for (page in listOf("a", "b")) {
            assertTrue(tap("https://${Conf.SITE_HOST}/$page"))
            host.run(100)
            assertEquals("https://${Conf.SITE_HOST}/$page", shadowOf(main.webView).lastLoadedUrl)
            assertTrue(shadowOf(main.webView).lastAdditionalHttpHeaders.containsKey("x-device-token"))
        }
        // A link to another host is left to the web view.
        assertFalse(tap("https://example.com/"))
    }

    @Test
    fun localPushOpensMainWithExtras() {
        // timeInterval 1000 delays the notification: none exists after the post's 200 ms, and one
        // does after a further 1000 ms. That one must have a channel, the texts and a tap intent
        // carrying the key and value as an extra.
        host.post("""{"method":"sendLocalPush","param":{"title":"T","body":"B","key":"k","value":"v","timeInterval":1000}}""")
        val manager = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(0, shadowOf(manager).allNotifications.size)
        host.run(1000)
        val notification = shadowOf(manager).allNotifications.single()
        assertTrue(manager.getNotificationChannel(notification.channelId) != null)
        assertEquals("T", notification.extras.getString("android.title"))
        assertEquals("B", notification.extras.getString("android.text"))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("v", tap.getStringExtra("k"))
    }

    @Test
    fun getFileReadsOnlyInsideFilesDir() {
        File(main.filesDir, "a.txt").writeText("text")
        // A file beside filesDir, reached with ../, must answer the same empty literal as a
        // missing one.
        File(main.filesDir.parentFile, "outside.txt").writeText("secret")
        host.post("""{"method":"getFile","param":{"file_path":"a.txt"}}""")
        assertEquals("'text'", host.answer("getFile"))
        host.post("""{"method":"getFile","param":{"file_path":"../outside.txt"}}""")
        assertEquals("''", host.answer("getFile"))
        host.post("""{"method":"getFile","param":{"file_path":"missing.txt"}}""")
        assertEquals("''", host.answer("getFile"))
    }

    @Test
    fun loadTopReloadsWithProgressFinishClosesBackIsIgnored() {
        host.post("""{"method":"getMemoryInfo"}""")
        // loadTop puts an overlay with a progress bar as the base's last child and reloads the top
        // page. After 3000 ms the overlay must be gone.
        host.post("""{"method":"loadTop"}""")
        val base = main.canvasView.parent as ViewGroup
        val overlay = base.getChildAt(base.childCount - 1) as LinearLayout
        assertTrue(overlay.getChildAt(0) is ProgressBar)
        assertEquals("file:///android_asset/www/index.html", shadowOf(main.webView).lastLoadedUrl)
        host.run(3000)
        assertEquals(-1, base.indexOfChild(overlay))

        // A back press leaves the activity running; only the page's finish message closes it.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(main.isFinishing)
        host.post("""{"method":"finish"}""")
        assertTrue(main.isFinishing)
    }

    @Test
    fun eventsReachThePage() {
        // Called straight on the web view. run(0) drains the loads they post, and the answers keep
        // their order.
        main.webView.responsePush("""{"a":1}""")
        main.webView.nfcTouch(JSONObject("""{"id":"n"}"""))
        main.webView.launchUrlScheme(JSONObject("""{"url":"x"}"""))
        host.run(0)
        assertEquals(listOf(
            "javascript:window.hybridlibs._remotePushCallback('android', 'inactive', {\"a\":1})",
            "javascript:window.hybridlibs._nfcTouch({\"id\":\"n\"})",
            "javascript:window.hybridlibs._launchUrlScheme({\"url\":\"x\"})"), host.answers)
    }

    @Test
    fun notifyActivityClosesAtOnce() {
        // NotifyActivity finishes during its own setup.
        assertTrue(Robolectric.buildActivity(NotifyActivity::class.java).setup().get().isFinishing)
    }
}
