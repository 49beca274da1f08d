/*
 * Hosts the app's HTML interface in a WebView and bridges it to native code in both directions.
 * Page scripts send JSON of the form {"method": name, "param": object} to
 * window.androidPlugin.postMessage, and MyJavaScriptInterface dispatches on the name to a method
 * of this class. That method does the work (preferences, device facts, HTTP, files, notifications,
 * calibration, or calls on sys.app.main) and replies by running
 * window.hybridlibs._nativeCallback(name, value) through loadUrl, posted to the UI thread. Shared
 * state lives in the SystemController instance. MyWebViewClient reissues links to the app's own
 * host with device headers, and MyWebChromeClient offers to close the app when loading stalls.
 */
package com.valvolia.golf.stancerapp.lib

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.valvolia.golf.stancerapp.MainActivity
import com.valvolia.golf.stancerapp.R
import com.valvolia.golf.stancerapp.common.ComLib
import com.valvolia.golf.stancerapp.common.Conf
import com.valvolia.golf.stancerapp.common.SystemController
import com.valvolia.golf.stancerapp.view.BarcodeReaderActivity
import com.valvolia.golf.stancerapp.view.WebActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Configures itself in initView during construction; parent and webViewListener are set by the
 * owner afterwards and are read only when a chooser request or page event arrives.
 */
class HybridWebView(context: Context) : WebView(context) {

    companion object {
        /**
         * Request code for the image chooser started in openImageChooserActivity; the chooser
         * result arrives in the parent activity's onActivityResult under this code.
         */
        const val FILE_CHOOSER_RESULT_CODE = 1001
    }

    /**
     * Set to this in initView so code inside the inner clients can call the outer view's loadUrl
     * explicitly, as handleOverrideUrlLoading does.
     */
    private lateinit var self: HybridWebView

    /**
     * Told of page start and finish by MyWebViewClient; while null those events go nowhere.
     */
    var webViewListener: WebViewListener? = null

    /**
     * Activity that launches the image chooser; while it is null, file chooser requests open
     * nothing.
     */
    var parent: WebActivity? = null

    /**
     * Semi-transparent two-line label sized and styled in initView.
     */
    private var labDebug: TextView? = null

    /**
     * Shared controller read and written throughout: is_app_init, is_bt_connect, calibration
     * values, device_token, push_receive, and app, whose main activity carries the Bluetooth and
     * measurement work.
     */
    private val sys = SystemController.getInstance()

    /**
     * Callback stored by onShowFileChooser and left public so the activity that receives the
     * chooser result can hand the picked Uris back to the page.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Refilled on each getDeviceInfo call from the "device_token" preference; "" when none is
     * stored.
     */
    private var device_token: String = ""

    private var ua: String = ""

    /**
     * getFile flushes and closes this writer, then sets it to null, before it reads anything.
     */
    private var filewriter: FileWriter? = null

    /**
     * Options from the last getBarcode call, kept in fields so startBarcodeReader can read them
     * even when it runs later, after a camera permission request.
     */
    private var barcode_type: String = ""
    private var barcode_message: String = ""
    private var barcode_button: String = ""

    /**
     * Property initializers and init blocks run in declaration order, so initView runs before
     * client below is assigned; initView must not use client.
     */
    init {
        initView()
    }

    // OkHttpClientのインスタンスを作成しておく
    private val client = OkHttpClient()

    /**
     * Enables JavaScript, zoom, a wide viewport, DOM storage and file access, tags the user agent,
     * installs both clients, registers the bridge object and builds the debug label.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        self = this
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are allowed for this WebView only, while setAcceptCookie applies to
        // the process-wide cookie manager.
        cookieManager.setAcceptThirdPartyCookies(this, true)

        val settings = settings
        settings.javaScriptEnabled = true

        // ピンチインピンチアウト
        settings.setSupportZoom(true)
        // ズームコントロールを使用する
        settings.builtInZoomControls = true
        // 画面にズームコントロールを表示しない
        settings.displayZoomControls = false

        // 画面幅合せ
        settings.loadWithOverviewMode = true
        // With overview mode also on, a page wider than the screen first appears zoomed out to fit
        // the screen width.
        settings.useWideViewPort = true

        // WebStorageを有効にする
        settings.domStorageEnabled = true

        // レイアウトアルゴリズムを設定
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // ファイルアクセスを許可
        settings.allowFileAccess = true
        // コンテンツへのアクセスを許可
        settings.allowContentAccess = true
        // ローカルファイルからファイルアクセスが可能
        settings.allowFileAccessFromFileURLs = true
        // ローカルファイルから他のコンテンツへのアクセスが可能
        settings.allowUniversalAccessFromFileURLs = true
        // The default agent is read before it is overwritten, so every request's User-Agent ends
        // with " APP_WEB_VIEW/EX", which page scripts and servers can look for.
        ua = settings.userAgentString + " APP_WEB_VIEW/EX"
        settings.userAgentString = ua

        // 入力補完
        settings.saveFormData = true
        settings.savePassword = true

        settings.pluginState = WebSettings.PluginState.ON

        // Setting the WebViewClient for receiving callbacks
        webViewClient = MyWebViewClient()

        // Setting the WebChromeClient for receiving callbacks
        webChromeClient = MyWebChromeClient()

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
        // Page scripts reach native code only through
        // window.androidPlugin.postMessage(jsonString).
        addJavascriptInterface(MyJavaScriptInterface(), "androidPlugin")

        val displayMetrics = this.resources.displayMetrics
        val mDensity = displayMetrics.density

        labDebug = TextView(context)
        labDebug?.setBackgroundColor(Color.argb(128, 255, 255, 255))
        labDebug?.setTextColor(Color.BLACK)
        labDebug?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * mDensity)
        labDebug?.setPadding(0, 0, 0, 0)
        // density converts dp to px: at density 2.0 the 180 × 50 box becomes 360 × 100 px and the
        // 16-unit text becomes 32 px.
        val params = RelativeLayout.LayoutParams(
            (180 * mDensity).toInt(),
            (50 * mDensity).toInt()
        )
        params.setMargins(0, 0, 0, 0)
        labDebug?.setLayoutParams(params)
        labDebug?.setLines(2)
        labDebug?.setEllipsize(TextUtils.TruncateAt.END)
        labDebug?.setHorizontallyScrolling(true)
    }

    /**
     * Offers any openable image through ACTION_GET_CONTENT wrapped in a system chooser.
     */
    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"

        // Copied into a local so the null check holds for the call below; with no parent the
        // request is dropped.
        val parent = this.parent
        if (parent != null) {
            parent.startActivityForResult(
                Intent.createChooser(i, "ファイル選択"),
                FILE_CHOOSER_RESULT_CODE
            )
        }
    }

    /**
     * Marks the app as initialised in shared state, then answers "ready" with true.
     */
    fun ready() {
        sys.is_app_init = true
        responseBool("ready", true)
    }

    /**
     * Reads one string from the "hybridlibs_data" preferences that save writes; a missing key
     * answers "", and so does a param without "key".
     */
    fun load(param: JSONObject) {
        try {
            val key = param.getString("key")
            val pref = sys.app.getSharedPreferences("hybridlibs_data", Context.MODE_PRIVATE)
            val data = pref.getString(key, "")
            if (data != null) {
                responseString("load", data)
            } else {
                responseString("load", "")
            }
        } catch (e: Exception) {
            log.e(e)
            responseString("load", "")
        }
    }

    /**
     * Stores param.value under param.key. apply writes to disk in the background, but the
     * in-memory value is visible to load at once, so answering true right away matches what load
     * will return.
     */
    fun save(param: JSONObject) {
        try {
            val key = param.getString("key")
            val value = param.getString("value")
            val pref = sys.app.getSharedPreferences("hybridlibs_data", Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString(key, value)
            editor.apply()
            responseBool("save", true)
        } catch (e: Exception) {
            log.e(e)
            responseBool("save", false)
        }
    }

    /**
     * Gathers device facts and answers "getDeviceInfo" with one JSON object; each lookup has its
     * own try, so one failure leaves only that field at its default.
     */
    private fun getDeviceInfo() {
        val packageManager = context.packageManager
        // On lookup failure the catch block's value, whatever log.e returns, becomes appVersion;
        // JSONObject.put with a null value removes the key, so a null here leaves app_ver out.
        val appVersion: Any? = try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            log.e(e)
        }
        val osVersion: String = Build.VERSION.RELEASE

        val pref = sys.app.getSharedPreferences("hybridlibs_data", Context.MODE_PRIVATE)
        val editor = pref.edit()

        // A UUID is created once and persisted, so later calls return the same value until the
        // app's data is cleared.
        var uuid = pref.getString("uuid", null)
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
            editor.putString("uuid", uuid)
            editor.apply()
        }

        val model: String = Build.MODEL

        device_token = ""
        // Read from preferences on every call, so a token saved since the previous call is picked
        // up.
        var t = pref.getString("device_token", null)
        if (t != null && t.isNotEmpty()) {
            device_token = t
        }

        var lastUpdate = ""
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // Locale.US keeps the digits ASCII; the time is formatted in the device's default time
            // zone.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            lastUpdate = simpleDateFormat.format(Date(packageInfo.lastUpdateTime))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        var absolutePath = ""
        try {
            absolutePath = context.filesDir.absolutePath
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast.
        var batteryPercentage = 0
        try {
            val batteryIntent: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                this.sys.app.registerReceiver(null, ifilter)
            }
            batteryPercentage = batteryIntent?.let { intent ->
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Integer percent: level 45 of scale 100 gives 45, level 3 of scale 4 gives 75,
                // and no intent gives 0.
                level * 100 / scale
            } ?: run {
                0
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        try {
            val dataMap = JSONObject()
            dataMap.put("app_ver", appVersion)
            dataMap.put("os_ver", osVersion)
            dataMap.put("device_token", device_token)
            dataMap.put("platform", "android")
            dataMap.put("uuid", uuid)
            dataMap.put("model", model)
            dataMap.put("lastUpdate", lastUpdate)
            dataMap.put("absolute_path", absolutePath)
            dataMap.put("battery", batteryPercentage)

            responseJson("getDeviceInfo", dataMap)
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * The JSON text goes in as a JS object literal, not a string; posting makes loadUrl run on the
     * UI thread even when the caller is the bridge thread or an OkHttp worker.
     */
    fun responseJson(method: String, json: JSONObject) {
        handler.post(Runnable {
            val data = json.toString()
            loadUrl("javascript:window.hybridlibs._nativeCallback('" + method + "', " + esc(data) + ")")
        })
    }

    fun responseJsonArray(method: String, json: JSONArray) {
        handler.post(Runnable {
            val data = json.toString()
            loadUrl("javascript:window.hybridlibs._nativeCallback('" + method + "', " + esc(data) + ")")
        })
    }

    /**
     * Sends str as a single-quoted JS string: the text it's followed by a line feed arrives in the
     * script as 'it\'s\n'.
     */
    fun responseString(method: String, str: String) {
        handler.post(Runnable {
            // Backslashes first, so esc's escapes stay whole; a raw CR would end the JS line.
            val data = str.replace("\\", "\\\\").replace("\r", "\\r")
            loadUrl("javascript:window.hybridlibs._nativeCallback('" + method + "', '" + esc(data) + "')")
        })
    }

    /**
     * flg is concatenated as true or false, so the page receives a JS boolean, not a string.
     */
    fun responseBool(method: String, flg: Boolean) {
        handler.post(Runnable {
            loadUrl("javascript:window.hybridlibs._nativeCallback('" + method + "', " + flg + ")")
        })
    }

    /**
     * Same as responseJson, but calls hybridlibs._launchUrlScheme with the object as its only
     * argument.
     */
    fun launchUrlScheme(json: JSONObject) {
        handler.post(Runnable {
            val data = json.toString()
            loadUrl("javascript:window.hybridlibs._launchUrlScheme(" + esc(data) + ")")
        })
    }

    /**
     * Escapes only single quotes and line feeds; callers that also need backslashes or carriage
     * returns escaped do that first, as responseString does.
     */
    fun esc(src: String): String {
        return src.replace("'", "\\'").replace("\n", "\\n")
    }

    /**
     * Downloads options.url on the calling thread, which is the bridge thread when the call comes
     * from postMessage, and answers a base64 data URI labelled image/jpeg; a non-200 status or any
     * exception answers "".
     */
    fun getImage(param: JSONObject) {
        var url = ""
        // A missing options object or url leaves url as "", which URL() rejects, so the second try
        // answers "".
        try {
            val options = param.getJSONObject("options")
            url = options.getString("url")
        } catch (e: Exception) {
        }
        try {
            val url = URL(url)

            val http = url.openConnection() as HttpURLConnection
            http.requestMethod = "GET"
            // 10 * 10000 ms = 100000 ms, applied separately to connecting and to each read.
            http.connectTimeout = 10 * 10000 // 100秒
            http.readTimeout = 10 * 10000 // 100秒

            // Send a GET request using connect().
            http.connect()

            // Only 200 counts; HttpURLConnection follows redirects by default, so the status
            // checked here is the final one.
            if (http.responseCode == HttpURLConnection.HTTP_OK) {
                val out = ByteArrayOutputStream()
                http.inputStream.use { `in` -> out.use { output -> `in`.copyTo(output) } }
                val imageData: ByteArray = out.toByteArray()
                val base64 = Base64.encodeToString(imageData, Base64.NO_WRAP)
                responseString("getImage", "data:image/jpeg;base64,$base64")
            } else {
                responseString("getImage", "")
            }
        } catch (e: Exception) {
            log.e(e)
            responseString("getImage", "")
        }
    }

    /**
     * Records the options, then opens the scanner if camera permission is already granted.
     * Otherwise it asks for permission from sys.app.main under MainActivity.REQUEST_ENABLE_CAMERA
     * and sends no reply itself.
     */
    fun getBarcode(param: JSONObject) {
        try {

            // Cleared first so options from an earlier call never carry into this one; each
            // missing key stays "".
            barcode_type = ""
            barcode_message = ""
            barcode_button = ""

            try {
                barcode_type = param.getString("type")
            } catch (e: Exception) {
            }
            try {
                barcode_message = param.getString("message")
            } catch (e: Exception) {
            }
            try {
                barcode_button = param.getString("button")
            } catch (e: Exception) {
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startBarcodeReader()
            } else {

                // The cast needs sys.app.main to be set; if it is null, the cast throws, the outer
                // catch logs, and nothing is requested.
                ActivityCompat.requestPermissions(
                    sys.app.main as Activity,
                    arrayOf(
                        Manifest.permission.CAMERA
                    ),
                    MainActivity.REQUEST_ENABLE_CAMERA
                )

            }
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * Starts BarcodeReaderActivity from the main activity with the three stored options as extras;
     * posting moves the start onto the UI thread.
     */
    fun startBarcodeReader() {
        handler.post {
            val intent = Intent(sys.app.main, BarcodeReaderActivity::class.java)
            intent.putExtra("type", barcode_type)
            intent.putExtra("message", barcode_message)
            intent.putExtra("button", barcode_button)
            sys.app.main?.startActivity(intent)
        }
    }

    /**
     * Fetches param.url asynchronously with the shared OkHttp client. Success answers the body
     * text as a string and failure answers false, so the page sees either a string or a boolean
     * under "httpGet".
     */
    fun httpGet(param: JSONObject) {
        try {

            var url = param.getString("url")

            var request = Request.Builder()
                .url(url)
                .build()

            client.newCall(request).enqueue(object : Callback{
                override fun onFailure(call: Call, e: IOException) {
                    log.e(e)
                    responseBool("httpGet", false)
                }

                // Runs on an OkHttp worker thread. Every status, including 404 or 500, lands here
                // and has its body returned; use closes the response after the body is read.
                override fun onResponse(call: Call, response: Response) {
                    var body = ""
                    response.use {
                        try {
                            body = response.body!!.string()
                        } catch (e: Exception) {
                        }
                        responseString("httpGet", body)
                    }
                }

            })

        } catch (e: Exception) {
            // Reached when url is missing or malformed, because Request.Builder.url throws before
            // any call is made.
            log.e(e)
            responseBool("httpGet", false)
        }
    }

    /**
     * Shows progress, blanks the current page and loads assets/www/index.html; the progress
     * overlay is hidden 3000 ms later whether loading has finished or not.
     */
    fun loadTop() {

        try {
            sys.app.main?.showProgress()
        } catch (e: Exception) {
            log.e(e)
        }

        handler.postDelayed(
            {
                try {

                    sys.app.main?.hideProgress()

                    System.gc()

                } catch (e: Exception) {
                    log.e(e)
                }
            },
            3000
        )

        // The software layer type stays set after this call, so later pages in this view also
        // render without hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        try {
            handler.post {

                // The blank document replaces the old page's content before index.html starts
                // loading.
                loadData("<html><body></body></html>", "text/html", "UTF-8")

                System.gc()

                loadUrl("file:///android_asset/www/index.html")

                log.d("freeMemory: " + Runtime.getRuntime().freeMemory() )
                log.d("loadUrl file:///android_asset/www/index.html" )
                log.d("loadUrl " + width + " " + height)

            }
        } catch (e: Exception) {
            log.e(e)
        }

    }

    /**
     * Maps two booleans, both true by default, onto system UI flags. Both true shows both bars;
     * only status_bar hides navigation; only navigation_bar hides the status bar; neither hides
     * both in sticky immersive mode.
     */
    fun setBarSetting(param: JSONObject) {
        try {
            var status_bar = true
            var navigation_bar = true
            try {
                status_bar = param.getBoolean("status_bar")
            } catch (e: Exception) {
            }
            try {
                navigation_bar = param.getBoolean("navigation_bar")
            } catch (e: Exception) {
            }

            // With no main activity nothing changes and no reply is sent.
            if (sys.app.main != null) {

                handler.post(Runnable {
                    if (status_bar && navigation_bar) {
                        sys.app.main!!.window.decorView.setSystemUiVisibility(0)
                    } else if (status_bar) {
                        sys.app.main!!.window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    } else if (navigation_bar) {
                        sys.app.main!!.window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN)
                    } else {
                        sys.app.main!!.window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    }
                })

                // Answered right after posting, before the posted flags are applied.
                responseBool("setBarSetting", true)
            }
        } catch (e: Exception) {
            log.e(e)
            responseBool("setBarSetting", false)
        }
    }

    /**
     * Reports sys.is_bt_connect as shared state currently holds it; no Bluetooth query is made.
     */
    fun getBtStatus() {
        try {
            val list = JSONObject()
            list.put("status", true)
            list.put("is_bt_connect", sys.is_bt_connect)
            responseJson("getBtStatus", list)
        } catch (e: Exception) {
            log.e(e)
            responseBool("getBtStatus", false)
        }
    }

    /**
     * Lists already bonded devices as {status: true, list: [{name, address}]} without scanning;
     * any exception, for example when getDefaultAdapter returns null, answers {status: false}.
     */
    fun searchBtDevice() {
        try {
            // On API levels above R, reading bonded devices needs BLUETOOTH_CONNECT; without it
            // the method returns and the page gets no reply.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ActivityCompat.checkSelfPermission(
                        sys.app,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }

            // ペアリング済みのデバイス一覧を取得
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val pairedDevices = bluetoothAdapter.bondedDevices

            val list = JSONObject()
            val array = JSONArray()

            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    // デバイス名を取得
                    val deviceName = device?.name ?: "N/A"
                    val address = device?.address ?: ""

                    val data = JSONObject()
                    data.put("name", deviceName)
                    data.put("address", address)
                    array.put(data)
                }
            }
            list.put("status", true)
            list.put("list", array)
            responseJson("searchBtDevice", list)
        } catch (e: Exception) {
            log.e(e)
            val list = JSONObject()
            list.put("status", false)
            responseJson("searchBtDevice", list)
        }
    }

    /**
     * Runs on a new thread so the bridge thread returns at once; a missing address or no main
     * activity answers false.
     */
    fun connectBtDevice(param: JSONObject) {
        Thread {
            try {
                val target_address = param.getString("address")

                responseBool("connectBtDevice", sys.app.main!!.connectBtDevice(target_address))
            } catch (e: Exception) {
                responseBool("connectBtDevice", false)
            }
        }.start()
    }

    /**
     * Pattern shared by the command wrappers that follow: forward to sys.app.main and answer its
     * Boolean under the same method name. The answer is false when main is null, because !!
     * throws, or when the call itself throws.
     */
    fun disconnectBtDevice() {
        try {
            responseBool("disconnectBtDevice", sys.app.main!!.disconnectBtDevice())
        } catch (e: Exception) {
            responseBool("disconnectBtDevice", false)
        }
    }

    fun startCommand() {
        try {
            responseBool("startCommand", sys.app.main!!.startCommand())
        } catch (e: Exception) {
            responseBool("startCommand", false)
        }
    }

    fun stopCommand() {
        try {
            responseBool("stopCommand", sys.app.main!!.stopCommand())
        } catch (e: Exception) {
            responseBool("stopCommand", false)
        }
    }

    fun startMeasurement() {
        try {
            responseBool("startMeasurement", sys.app.main!!.startMeasurement())
        } catch (e: Exception) {
            responseBool("startMeasurement", false)
        }
    }

    fun clearMeasurement() {
        try {
            responseBool("clearMeasurement", sys.app.main!!.clearMeasurement())
        } catch (e: Exception) {
            responseBool("clearMeasurement", false)
        }
    }

    fun stopMeasurement() {
        try {
            responseBool("stopMeasurement", sys.app.main!!.stopMeasurement())
        } catch (e: Exception) {
            responseBool("stopMeasurement", false)
        }
    }

    /**
     * Answers every recorded point as [x, y, time]; without a main activity or canvas the list is
     * empty but status is still true. The dispatcher posts this to the UI thread before the list
     * is read.
     */
    fun getMeasurement() {
        val array = JSONArray()
        if (sys.app.main != null && sys.app.main?.canvasView != null) {
            for (pt in sys.app.main!!.canvasView.measurementList) {
                val a = JSONArray()
                a.put(pt.point.x)
                a.put(pt.point.y)
                a.put(pt.time)
                array.put(a)
            }
        }

        val list = JSONObject()
        list.put("status", true)
        list.put("list", array)
        responseJson("getMeasurement", list)
    }

    fun startWatchCommand() {
        try {
            responseBool("startWatchCommand", sys.app.main!!.startWatchCommand())
        } catch (e: Exception) {
            responseBool("startWatchCommand", false)
        }
    }

    fun stopWatchCommand() {
        try {
            responseBool("stopWatchCommand", sys.app.main!!.stopWatchCommand())
        } catch (e: Exception) {
            responseBool("stopWatchCommand", false)
        }
    }

    /**
     * Fills a fresh MemoryInfo from ActivityManager; its memory sizes are in bytes.
     */
    private fun getAvailableMemory(): ActivityManager.MemoryInfo {
        val activityManager = this.sys.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    /**
     * Answers lowMemory, availMem, totalMem and threshold; any exception answers false instead of
     * an object.
     */
    fun getMemoryInfo() {
        try {
            val memoryInfo = getAvailableMemory()
            val data = JSONObject()
            data.put("lowMemory", memoryInfo.lowMemory)
            data.put("availMem", memoryInfo.availMem)
            data.put("totalMem", memoryInfo.totalMem)
            data.put("threshold", memoryInfo.threshold)
            responseJson("getMemoryInfo", data)
        } catch (e: Exception) {
            log.e(e)
            responseBool("getMemoryInfo", false)
        }
    }

    /**
     * All six readings are parsed before any is stored, so a missing or non-integer key answers
     * false and leaves sys unchanged.
     */
    fun saveCalibration(param: JSONObject) {
        try {

            val calibrationLeftCenter = param.getInt("calibrationLeftCenter")
            val calibrationLeftIn90 = param.getInt("calibrationLeftIn90")
            val calibrationLeftOut90 = param.getInt("calibrationLeftOut90")
            val calibrationRightCenter = param.getInt("calibrationRightCenter")
            val calibrationRightIn90 = param.getInt("calibrationRightIn90")
            val calibrationRightOut90 = param.getInt("calibrationRightOut90")

            sys.calibrationLeftCenter = calibrationLeftCenter
            sys.calibrationLeftIn90 = calibrationLeftIn90
            sys.calibrationLeftOut90 = calibrationLeftOut90
            sys.calibrationRightCenter = calibrationRightCenter
            sys.calibrationRightIn90 = calibrationRightIn90
            sys.calibrationRightOut90 = calibrationRightOut90

            // Readings per degree: left center 500 with left out90 320 gives (500 − 320) / 90 =
            // 2.0; right center 400 with right in90 580 gives −2.0. 90.0f makes this float
            // division.
            sys.calibrationLeftAngleRatio = (sys.calibrationLeftCenter - sys.calibrationLeftOut90) / 90.0f
            sys.calibrationRightAngleRatio = (sys.calibrationRightCenter - sys.calibrationRightIn90) / 90.0f

            // Persisted through sys.saveCalibration, which loadCalibration reads back through
            // sys.loadCalibration.
            sys.saveCalibration()

            responseBool("saveCalibration", true)
        } catch (e: Exception) {
            responseBool("saveCalibration", false)
        }
    }

    /**
     * Reloads from storage into sys before replying, so the reply reflects what was saved rather
     * than only what is in memory.
     */
    fun loadCalibration() {
        try {
            sys.loadCalibration()
            val json = JSONObject()
            json.put("calibrationLeftCenter", sys.calibrationLeftCenter)
            json.put("calibrationLeftIn90", sys.calibrationLeftIn90)
            json.put("calibrationLeftOut90", sys.calibrationLeftOut90)
            json.put("calibrationRightCenter", sys.calibrationRightCenter)
            json.put("calibrationRightIn90", sys.calibrationRightIn90)
            json.put("calibrationRightOut90", sys.calibrationRightOut90)

            responseJson("loadCalibration", json)
        } catch (e: Exception) {
            responseBool("loadCalibration", false)
        }
    }

    /**
     * Calls the same main-activity methods as startWatchCommand and stopWatchCommand; only the
     * reply name differs.
     */
    fun startRotationBoardCheck() {
        try {
            responseBool("startRotationBoardCheck", sys.app.main!!.startWatchCommand())
        } catch (e: Exception) {
            responseBool("startRotationBoardCheck", false)
        }
    }

    fun stopRotationBoardCheck() {
        try {
            responseBool("stopRotationBoardCheck", sys.app.main!!.stopWatchCommand())
        } catch (e: Exception) {
            responseBool("stopRotationBoardCheck", false)
        }
    }


    /**
     * Closes the main activity; failures are ignored and no reply is sent.
     */
    fun finish() {
        try {
            sys.app.main?.finish()
        } catch (e: Exception) {
        }
    }

    /**
     * Its postMessage runs on the WebView's JavaBridge thread, not the UI thread, which is why the
     * UI work in this class goes through handler.post.
     */
    inner class MyJavaScriptInterface {
        @JavascriptInterface
        fun postMessage(jsonString: String) {
            try {
                val json = JSONObject(jsonString)

                val method = json.getString("method")
                // Stays an empty object when "param" is missing or not an object, so methods that
                // need keys fail inside their own catch blocks and answer their failure value.
                var param = JSONObject()

                try {
                    param = json.getJSONObject("param")
                } catch (e: java.lang.Exception) {
                    log.e(e.toString())
                    log.e("error json: $jsonString")
                }

                // An unknown method matches no branch and is ignored without a reply. The three
                // posted branches run on the UI thread, and every other branch runs on the bridge
                // thread.
                when (method) {
                    "ready" -> ready()
                    "load" -> load(param)
                    "save" -> save(param)
                    "getDeviceInfo" -> getDeviceInfo()
                    "getImage" -> getImage(param)
                    "httpGet" -> httpGet(param)
                    "getBarcode" -> getBarcode(param)
                    "loadTop" -> loadTop()
                    "setBarSetting" -> setBarSetting(param)
                    "searchBtDevice" -> searchBtDevice()
                    "connectBtDevice" -> connectBtDevice(param)
                    "disconnectBtDevice" -> disconnectBtDevice()
                    "startCommand" -> startCommand()
                    "stopCommand" -> stopCommand()
                    "startMeasurement" -> handler.post { startMeasurement() }
                    "clearMeasurement" -> handler.post { clearMeasurement() }
                    "stopMeasurement" -> stopMeasurement()
                    "getMeasurement" -> handler.post { getMeasurement() }
                    "startWatchCommand" -> startWatchCommand()
                    "stopWatchCommand" -> stopWatchCommand()
                    "keepScreenOn" -> keepScreenOn()
                    "keepScreenOff" -> keepScreenOff()
                    "getMemoryInfo" -> getMemoryInfo()
                    "openBrowser" -> openBrowser(param)
                    "sendLocalPush" -> sendLocalPush(param)
                    "saveCalibration" -> saveCalibration(param)
                    "loadCalibration" -> loadCalibration()
                    "startRotationBoardCheck" -> startRotationBoardCheck()
                    "stopRotationBoardCheck" -> stopRotationBoardCheck()
                    "getFile" -> getFile(param)
                    "getBtStatus" -> getBtStatus()
                    "openInlineBrowser" -> openInlineBrowser(param)
                    "finish" -> finish()
                }

            } catch (e: Exception) {
                log.e(e)
            }
        }
    }

    /**
     * Opens url in an outside app through ACTION_VIEW; answers true once startActivity returns,
     * and false if no activity handles the intent or the intent cannot be built.
     */
    fun openBrowser(param: JSONObject) {
        try {
            var url = ""
            try {
                url = param.getString("url")
            } catch (e: Exception) {
            }
            handler.post(Runnable {
                val uri: Uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val b = Bundle()
                b.putBoolean("new_window", true)
                intent.putExtras(b)
                try {
                    context.startActivity(intent)
                    responseBool("openBrowser", true)
                } catch (e: java.lang.Exception) {
                    responseBool("openBrowser", false)
                }
            })
        } catch (e: Exception) {
            log.e(e)
            responseBool("openBrowser", false)
        }
    }

    /**
     * Opens url inside the app's WebActivity. Success sends no reply; only a failure before the
     * post answers false.
     */
    fun openInlineBrowser(param: JSONObject) {
        try {
            var url = ""
            try {
                url = param.getString("url")
            } catch (e: Exception) {
            }
            handler.post(Runnable {
                val intent = Intent(sys.app.main, WebActivity::class.java)
                intent.putExtra("url", url)
                sys.app.main?.startActivity(intent)
            })
        } catch (e: Exception) {
            log.e(e)
            responseBool("openInlineBrowser", false)
        }
    }

    /**
     * Returns the UTF-8 text of a file under the app's files directory, or "" on any failure.
     */
    fun getFile(param: JSONObject) {

        try {
            if (filewriter != null) {
                filewriter?.flush()
                filewriter?.close()
                filewriter = null
            }
        } catch (e: Exception) {
            log.e(e)
        }

        try {
            val file_path = param.getString("file_path")
            // Canonical paths resolve ".." and symlinks, so the prefix check compares real
            // locations.
            val baseDir = sys.app.filesDir.canonicalFile
            val target = File(baseDir, file_path).canonicalFile
            // "logs/a.txt" resolves to files/logs/a.txt and passes; "../shared_prefs/x.xml"
            // resolves outside and throws; "" resolves to the directory itself and fails because
            // of the trailing separator.
            if (!target.path.startsWith(baseDir.path + File.separator)) {
                throw IOException("file_path is outside of files directory")
            }

            val text = target.readText(Charsets.UTF_8)

            responseString("getFile", text)
        } catch (e: Exception) {
            responseString("getFile", "")
        }

    }

    /**
     * Builds a notification and posts it timeInterval ms later on the view's handler. Tapping it
     * opens MainActivity with cmd "local_push", title, body and, when key is non-empty, one extra
     * key/value pair. All five params are required.
     */
    fun sendLocalPush(param: JSONObject) {
        try {
            val title = param.getString("title")
            val body = param.getString("body")
            val key = param.getString("key")
            val value = param.getString("value")
            val timeInterval = param.getInt("timeInterval")

            // Unix time in seconds minus a fixed constant, used as both the PendingIntent request
            // code and the notification id; two calls in the same second get the same value.
            val requestCode = (System.currentTimeMillis() / 1000).toInt() - 946652400
            val intent = Intent(sys.app.main, MainActivity::class.java)
            intent.putExtra("cmd", "local_push")
            intent.putExtra("title", title)
            intent.putExtra("body", body)
            if (key.isNotEmpty()) {
                intent.putExtra(key, value)
            }
            // FLAG_ONE_SHOT lets the intent fire only once; FLAG_IMMUTABLE keeps its extras as
            // built here.
            val pendingSelfIntent = PendingIntent.getActivity(
                sys.app.main,
                requestCode,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            ) //PendingIntentの作成
            val largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

            val manager = sys.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists keeps the existing channel, so repeated
            // calls still leave a single "local_push" channel.
            manager.createNotificationChannel(NotificationChannel("local_push", "local_push", NotificationManager.IMPORTANCE_DEFAULT))
            val notificationBuilder = NotificationCompat.Builder(sys.app, "local_push")
            notificationBuilder.setContentIntent(pendingSelfIntent) // タップ時の挙動を登録
            notificationBuilder.setTicker(title)
            notificationBuilder.setSmallIcon(R.mipmap.push_icon) // ステータスバー
            notificationBuilder.setContentTitle(title) // 通知のタイトル
            notificationBuilder.setContentText(body) // 通知の本文
            notificationBuilder.setLargeIcon(largeIcon)
            // Sets only the time the notification displays; delivery is timed by postDelayed
            // below.
            notificationBuilder.setWhen(System.currentTimeMillis() + timeInterval)
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND + Notification.DEFAULT_VIBRATE) // ライト、サウンド、バイブレートの設定（全て通知）
            notificationBuilder.setAutoCancel(true) // ユーザーが操作したときに通知を消す

            // The pending notification waits in the handler's message queue until the delay ends.
            handler.postDelayed({ manager.notify(requestCode, notificationBuilder.build()) }, timeInterval.toLong()) // 通知スタート
        } catch (e: Exception) {
            log.e(e)
        }
    }

    /**
     * push_data is inserted verbatim as the third argument, so it must already be a valid JS
     * expression such as JSON text; the state argument is always "inactive".
     */
    fun responsePush(push_data: String) {
        handler.post(Runnable {
            val os = "android"
            val state = "inactive"
            loadUrl("javascript:window.hybridlibs._remotePushCallback('" + os + "', '" + state + "', " + push_data + ")")
        })
    }


    /**
     * Passes json as an object literal to hybridlibs._nfcTouch, escaped the same way as
     * responseJson.
     */
    fun nfcTouch(json: JSONObject) {
        handler.post(Runnable {
            val data = json.toString()
            loadUrl("javascript:window.hybridlibs._nfcTouch(" + esc(data) + ")")
        })
    }


    /**
     * The flag change and the reply are posted to the same queue in that order, so the page hears
     * true after the flag is set; the reply is true whether or not the change succeeds.
     */
    fun keepScreenOn() {

        try {
            handler.post(Runnable {
                sys.app.main!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            })
        } catch (e: Exception) {
            log.e(e)
        }

        responseBool("keepScreenOn", true)
    }

    fun keepScreenOff() {

        try {
            handler.post(Runnable {
                sys.app.main!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            })
        } catch (e: Exception) {
            log.e(e)
        }

        responseBool("keepScreenOff", true)
    }

    inner class MyWebViewClient : WebViewClient() {
        /**
         * True only between catching a site link and reissuing it with headers.
         */
        private var is_set_header = false

        /**
         * Answers every HTTP auth challenge, for any host and realm, with the credentials in Conf.
         */
        override fun onReceivedHttpAuthRequest(
            view: WebView?,
            handler: HttpAuthHandler,
            host: String?,
            realm: String?
        ) {
            handler.proceed(Conf.BASIC_ID, Conf.BASIC_PW)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            log.e(error.toString())
        }

        /**
         * Returning true cancels this navigation; false lets the WebView load the URL itself.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            log.d("shouldOverrideUrlLoading: " + request?.url)
            return handleOverrideUrlLoading(request?.url)
        }

        // 初回はヘッダーを付けて読み込み直す (only links to the app's own site get the headers)
        private fun handleOverrideUrlLoading(url: Uri?): Boolean {
            // A tap on a link whose host equals Conf.SITE_HOST returns true now and is reloaded
            // 100 ms later with headers; a link to any other host falls through to false.
            if (url != null && url.host == Conf.SITE_HOST && !is_set_header) {
                is_set_header = true
                handler.postDelayed(
                    {
                        // Fills the token from storage through ComLib.load when shared state has
                        // none yet.
                        if (sys.device_token.length == 0) {
                            sys.device_token = ComLib.load(context, "device_token")
                        }

                        val extraHeaders = java.util.HashMap<String, String>()

                        // Both branches send the token; only x-push-receive differs, ON or OFF
                        // following sys.push_receive.
                        if (sys.push_receive) {
                            extraHeaders["x-device-token"] = sys.device_token
                            extraHeaders["x-push-receive"] = "ON"
                        } else {
                            extraHeaders["x-device-token"] = sys.device_token
                            extraHeaders["x-push-receive"] = "OFF"
                        }
                        // loadUrl does not come back through here, so the next link is caught again
                        is_set_header = false
                        self.loadUrl(url.toString(), extraHeaders)
                    },
                    100
                )
                return true
            }
            is_set_header = false
            return false
        }

        /**
         * Both page events call super first, then the listener if one is set.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            webViewListener?.onPageStarted()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            log.d("onPageFinished: " + url)
            webViewListener?.onPageFinished()
        }

    }

    /**
     * Watches load progress and offers to close the app when a load stalls; it also routes file
     * chooser requests to the parent activity.
     */
    inner class MyWebChromeClient : WebChromeClient() {
        private var oldProgress = 0 // 前の値
        private var loadAttempts = 0 // リロード回数
        private val maxAttempts = 3 // 最大リロード回数
        /**
         * A main-looper handler of its own, separate from the view's, so clearing it below removes
         * only pending progress checks.
         */
        private val handler = Handler(Looper.getMainLooper())

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        /**
         * Each progress update cancels the pending check and schedules a new one 5000 ms later, so
         * the check runs 5 s after the last update.
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            log.d("Loading progress " + newProgress + " " + url + " " + view)

            // 5秒後に読み込み進捗を確認し、ロード異常の場合はアプリ終了を促す (one pending check at a time)
            handler.removeCallbacksAndMessages(null)
            // Reads the view's progress when the check runs, not newProgress: an update to 30
            // followed by silence shows the dialog, while reaching 100 within 5 s does not.
            handler.postDelayed(
                {
                    // 5秒後、読み込み進捗が50未満の場合は異常として処理する
                    if (progress < 50) {
                        val alertDialogBuilder = AlertDialog.Builder(context)

                        alertDialogBuilder.setTitle("エラーが発生しました")
                        alertDialogBuilder.setMessage("アプリを終了して再起動してください。")
                        // The cast requires the view to be created with an Activity context for
                        // this button to close anything.
                        alertDialogBuilder.setPositiveButton("アプリを終了") { dialogInterface, i ->
                            (context as Activity).finish()
                        }
                        alertDialogBuilder.setNegativeButton("キャンセル", null)
                        alertDialogBuilder.show()
                    }
                },
                5000
            )
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            return super.onConsoleMessage(consoleMessage)
        }

        /**
         * Keeps filePathCallback for the chooser result and returns true, telling the WebView the
         * request is handled here; the callback stays pending until the activity delivers Uris.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            mFilePathCallback = filePathCallback
            openImageChooserActivity()
            return true
        }

    }

    fun responseBackKey() {}

}
