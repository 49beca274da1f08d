/*
 * Shows two rotating dial images and two scrolling trace strips driven by text readings from a
 * Bluetooth RFCOMM link, with a web view layered over them for the rest of the screen.
 * MainActivity builds the view stack and opens the socket, and MyReadThread reads newline-ended
 * lines from it and posts each one to CanvasView on the main thread. There, updateValue turns the
 * two numbers into calibrated angles, records them while measuring and pushes them to the page
 * while watching. Start, stop and disconnect are plain text commands written to the same output
 * stream. initCanvas must run after the base has its laid-out size and before any reading arrives,
 * because resetCanvas and addDraw use the bitmaps it creates.
 */
package com.valvolia.golf.stancerapp

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.valvolia.golf.stancerapp.common.BtService
import com.valvolia.golf.stancerapp.common.ComLib
import com.valvolia.golf.stancerapp.common.Conf
import com.valvolia.golf.stancerapp.common.SystemController
import com.valvolia.golf.stancerapp.lib.BaseActivity
import com.valvolia.golf.stancerapp.lib.HybridWebView
import com.valvolia.golf.stancerapp.lib.log

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Timer
import java.util.UUID

import kotlin.math.roundToInt

import org.json.JSONObject

class MainActivity : BaseActivity(){
    lateinit var webView : HybridWebView
    private var self : MainActivity? = null
    lateinit var canvasView: CanvasView
    private var targetDevice: BluetoothDevice? = null
    private var mInput: InputStream? = null
    private var mOutput: OutputStream? = null
    /**
     * The open RFCOMM socket and its two streams are set by connectBtDevice and closed by the
     * delayed task in disconnectBtDevice, and the same streams are handed to MyReadThread.
     */
    private var mBluetoothSocket: BluetoothSocket? = null
    private var mTimer: Timer? = null
    private var progressBase: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    /**
     * Remembers that START was asked for, so a new connection sends START again about two seconds
     * after connecting.
     */
    private var isStartCommand = false
    private var myReadThread : MyReadThread? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Each shutdown step has its own try, so a failure in one does not skip the later ones.
     * Killing the process at the end also ends the read thread and drops any handler tasks still
     * queued.
     */
    override fun onDestroy() {
        log.d("onDestroy")
        try {
            stopMeasurement()
        }catch (e: Exception){}
        try {
            stopWatchCommand()
        }catch (e: Exception){}
        try {
            disconnectBtDevice()
        }catch (e: Exception){}
        try {
            myReadThread?.isLoop = false
        }catch (e: Exception){}

        try {
            // DISCONNECT is written directly here as well, because the one queued by
            // disconnectBtDevice is two seconds away.
            myReadThread?.commandDisconnect()
        }catch (e: Exception){}

        super.onDestroy()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * The canvas is added at once and sized later. At 500 ms the base should have been laid out,
     * so its width and height can size the canvas. At 1000 ms the web view is added above the
     * canvas and loads its first page.
     */
    override fun initView() {
        super.initView()
        log.d("main initView start")
        firebaseAnalytics = Firebase.analytics
        
        // Lets the pages in this process's WebViews be inspected from a desktop debugger.
        WebView.setWebContentsDebuggingEnabled(true)

         setFullScreen()
        self = this
        // Registered so that CanvasView.updateValue can reach this activity's webView through
        // sys.app.main.
        sys.app.main = this

        canvasView = CanvasView(con)
        canvasView.layoutParams = RelativeLayout.LayoutParams(mp, mp)
        base.addView(canvasView)

        webView = HybridWebView(con)
        // Transparent, so the canvas beneath shows through wherever the page paints nothing.
        webView.setBackgroundColor(Color.TRANSPARENT)

        this.handler.postDelayed({
            initCanvas()

            requestBtPermissions()

            log.d("initCanvas")
        },500)


        this.handler.postDelayed({
            webView.layoutParams = RelativeLayout.LayoutParams(mp, mp)
            log.d("${base.width} ${base.height}")
            base.addView(webView)
            webView.loadTop()

            log.d("loadTop ${webView.width} ${webView.height}")

        },1000)

    }

    /**
     * One recorded sample: x is the left angle, y is the right angle, and time is milliseconds
     * since startTime.
     */
    class WavePoint(val point: PointF,val time: Long){}
    /**
     * Works in a virtual space 1280 units wide; r and ri multiply by scale to get pixels, and h is
     * the virtual height that keeps the screen's aspect ratio.
     */
    class CanvasView(context: Context) : View(context){
        var w = 1280
        var h = 0
        private val mPaint: Paint = Paint()
        private lateinit var bmpKaisenban: Bitmap
        private lateinit var bmpBg: Bitmap
        private lateinit var bitmapLeft: Bitmap
        private lateinit var bitmapRight: Bitmap
        private lateinit var canvasLeft: Canvas
        private lateinit var canvasRight: Canvas
        private var preUpdateTime: Long = 0

        private var sys = SystemController.getInstance()

        var scale = 0f
        var rw =0
        var rh =0

        /**
         * Angles of the previous sample, which addDraw uses as the start point of the next trace
         * segment.
         */
        private var preRotateKaisenbanLeft =0f
        private var preRotateKaisenbanRight =0f
        private var rotateKaisenbanLeft =0f
        /**
         * Layout constants in virtual units: dial size, strip width, strip length in seconds and
         * top margin of the strip.
         */
        private val kaisenbanSize = 350
        private val sideBarSize =  220
        private val sideBarSec = 13
        private  val topOffset = 90
        private var graphH = 0
        private var yDiff = 0f
        private var maxFrame = 0f
        /**
         * Segments drawn since the last reset; addDraw stops at maxFrame so the trace never runs
         * past the bottom of the strip.
         */
        var count = 0

        private var rotateKaisenbanRight =0f
        /**
         * Keeps onDraw from touching the lateinit bitmaps before resetCanvas has run.
         */
        private var isInit = false

        var isMeasurement = false
        var isWatch = false
        var measurementList  =  mutableListOf<WavePoint>()
        var startTime  = 0L

        fun initCanvas(){
            // Example: base 2560x1600 gives scale 2.0 and h 800. Then graphH = 800-90-140 = 570,
            // maxFrame = 13000/20 = 650 and yDiff = 570/650 ≈ 0.88 units per sample.
            graphH = h - topOffset - 140
            maxFrame = (sideBarSec * 1000 / Conf.DATA_RESOLUTION).toFloat()
            yDiff = graphH / maxFrame

            // Each strip is a full-height offscreen bitmap, so past segments stay drawn and
            // addDraw only adds one segment per sample instead of redrawing the whole trace.
            bitmapLeft = Bitmap.createBitmap(ri(sideBarSize), rh, Bitmap.Config.ARGB_8888)
            canvasLeft = Canvas(bitmapLeft)

            bitmapRight = Bitmap.createBitmap(ri(sideBarSize), rh, Bitmap.Config.ARGB_8888)
            canvasRight = Canvas(bitmapRight)

            // The dial image is scaled to its virtual size in pixels, and the background is
            // stretched over the whole base.
            var d: Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kaisenban)
            bmpKaisenban = Bitmap.createScaledBitmap(d, ri(kaisenbanSize), ri(kaisenbanSize), true)

            d= BitmapFactory.decodeResource(getResources(), R.drawable.img_background)
            bmpBg = Bitmap.createScaledBitmap(d, rw, rh, true)
            resetCanvas()
        }
        /**
         * Clears both strips to transparent and redraws their empty frames: a light fill, a gray
         * border, sideBarSec-1 gridlines and a red center line for zero angle. Setting count back
         * to 0 makes tracing restart at the top.
         */
        fun resetCanvas(){
            count = 0
            preRotateKaisenbanLeft=0f
            preRotateKaisenbanRight = 0f
            mPaint.color = Color.WHITE
            mPaint.style = Paint.Style.FILL


            canvasLeft.drawColor(0, PorterDuff.Mode.CLEAR)
            canvasRight.drawColor(0, PorterDuff.Mode.CLEAR)

            mPaint.color = Color.rgb(240,240,240)
            mPaint.style = Paint.Style.FILL
            canvasLeft.drawRect(r(20), r(topOffset), r(sideBarSize-20), r(topOffset+graphH) , mPaint);

            mPaint.color = Color.LTGRAY
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = r(1)
            canvasLeft.drawRect(r(20), r(topOffset), r(sideBarSize-20), r(topOffset+graphH) , mPaint);

            // Integer division fixes the step: with graphH 570 the step is 570/13 = 43, so lines
            // fall at 133, 176 and so on, up to 90+516 = 606 virtual units.
            for (i in 1..<sideBarSec) {
                mPaint.color = Color.rgb(220,220,220)
                mPaint.strokeWidth = r(1)
                canvasLeft.drawLine(r(20), r(topOffset + graphH/sideBarSec * i), r(sideBarSize-20), r(topOffset + graphH/sideBarSec * i) , mPaint);
            }

            mPaint.color = Color.parseColor("#C7534E")
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = r(1)
            canvasLeft.drawLine(r(sideBarSize/2), r(topOffset), r(sideBarSize/2), r(topOffset+graphH) , mPaint);

            mPaint.color = Color.rgb(240,240,240)
            mPaint.style = Paint.Style.FILL
            canvasRight.drawRect(r(20), r(topOffset), r(sideBarSize-20), r(topOffset+graphH) , mPaint);

            mPaint.color = Color.LTGRAY
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = r(1)
            canvasRight.drawRect(r(20), r(topOffset), r(sideBarSize-20), r(topOffset+graphH) , mPaint);

            for (i in 1..<sideBarSec) {
                mPaint.color = Color.rgb(220,220,220)
                mPaint.strokeWidth = r(1)
                canvasRight.drawLine(r(20), r(topOffset + graphH/sideBarSec * i), r(sideBarSize-20), r(topOffset + graphH/sideBarSec * i) , mPaint);
            }

            mPaint.color = Color.parseColor("#C7534E")
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = r(1)
            canvasRight.drawLine(r(sideBarSize/2), r(topOffset), r(sideBarSize/2), r(topOffset+graphH) , mPaint);


            isInit = true
            invalidate()
        }
        fun updateValue(value: String) {
            try {
                // incoming line: <?>,<right>,<left>
                var strList = value.split(",")
                if(strList.size>=3){
                    val left = strList[2].toFloat()
                    val right = strList[1].toFloat()

                    // Calibration subtracts the center reading and divides by the angle ratio.
                    // Example: raw 560, center 500 and ratio 2.0 give 30.0. The left value is then
                    // stored negated as -30.0, and onDraw and addDraw negate it back.
                    val cLeft = left - sys.calibrationLeftCenter
                    val cRight = right - sys.calibrationRightCenter
                    rotateKaisenbanLeft = cLeft / sys.calibrationLeftAngleRatio
                    // Rounds to one decimal place: 14.26 becomes 142.6, then 143, then 14.3.
                    rotateKaisenbanLeft = (rotateKaisenbanLeft * 10).roundToInt() / 10f *-1

                    rotateKaisenbanRight = cRight /sys.calibrationRightAngleRatio
                    rotateKaisenbanRight = (rotateKaisenbanRight * 10).roundToInt() / 10f

                    // A sample is kept and a trace segment drawn only while measuring, but the
                    // previous angles below are updated in every case, so the next segment starts
                    // from this sample.
                    if(isMeasurement){
                        val wavePoint = WavePoint(PointF(rotateKaisenbanLeft,rotateKaisenbanRight),System.currentTimeMillis()-startTime)
                        measurementList.add(wavePoint)
                        addDraw()
                    }
                    preRotateKaisenbanLeft = rotateKaisenbanLeft
                    preRotateKaisenbanRight = rotateKaisenbanRight

                    // Throttled: a sample reaches the page only when more than 100 ms have passed
                    // since the last one sent, so about ten per second at most. Samples in between
                    // still move the dials.
                    if(isWatch){
                        val time = System.currentTimeMillis()
                        if(time-preUpdateTime>100){
                            val main = sys.app.main
                            if( main!=null && main.webView!=null) {
                                main.webView.responseJson("", JSONObject("{}"))
                            }
                            try {
                                var dat = JSONObject()

                                dat.put("status",true)
                                dat.put("left",left)
                                dat.put("right",right)
                                dat.put("rotateKaisenbanLeft",rotateKaisenbanLeft)
                                dat.put("rotateKaisenbanRight",rotateKaisenbanRight)

                                // Both raw values and both calibrated angles are sent, and the
                                // JSON text passes through ComLib.esc before it is placed in the
                                // call.
                                var script = "javascript:window.hybridlibs._watchBLTCallback(${ComLib.esc(dat.toString())})"

                                // loadUrl has to run on the UI thread, so the call is posted
                                // through the view's handler.
                                handler.post {
                                    val main = sys.app.main

                                    if( main!=null && main.webView!=null) {

                                        main.webView.loadUrl(script)
                                    }
                                }
                            }catch (ex:Exception){
                                log.e(ex)
                            }
                            preUpdateTime = time
                        }
                    }
                }

            } catch (ex: Exception) {
                log.e(ex)
            }
            // Runs even after a bad line, so the dials keep showing the last good angles.
            invalidate()
        }
        /**
         * Draws one segment per strip from the previous sample to this one, moving yDiff lower
         * each step. Angles are truncated to whole numbers and clamped to ±90, at one virtual unit
         * per degree, so the center 110 ± 90 stays within the strip's 20..200 frame.
         */
        private fun addDraw(){
            if(count>=maxFrame){
                return
            }
            mPaint.color = Color.parseColor("#1A805E")
            mPaint.strokeWidth = r(3)

            // Example: a previous left angle of -45.7 truncates to -45, and with the sign flip
            // below the point sits at 110+45 = 155 units, right of center.
            var sL = preRotateKaisenbanLeft.toInt()
            if(sL<-90){
                sL = -90
            }
            if(sL>90){
                sL = 90
            }
            var eL = rotateKaisenbanLeft.toInt()

            if(eL<-90){
                eL = -90
            }
            if(eL>90){
                eL = 90
            }
            canvasLeft.drawLine(r(sideBarSize/2 + sL*-1), r(topOffset + (count-1)*yDiff), r(sideBarSize/2 + eL*-1), r(topOffset + count*yDiff) , mPaint);
            var sR = preRotateKaisenbanRight.toInt()
            if(sR<-90){
                sR = -90
            }
            if(sR>90){
                sR = 90
            }
            var eR = rotateKaisenbanRight.toInt()

            if(eR<-90){
                eR = -90
            }
            if(eR>90){
                eR = 90
            }
            // The right strip is not flipped, so a positive right angle moves its trace to the
            // right.
            canvasRight.drawLine(r(sideBarSize/2 + sR), r(topOffset + (count-1)*yDiff), r(sideBarSize/2 + eR), r(topOffset + count*yDiff) , mPaint);
            count++
        }
        /**
         * Converts virtual units to pixels: at scale 2.0, r(90) = 180 px.
         */
        private fun r(s:Int): Float {
            return s * this.scale
        }
        private fun r(s:Float): Float {
            return s * this.scale
        }
        /**
         * Truncates toward zero: ri(350) at scale 1.5 gives 525.
         */
        private fun ri(s:Int): Int {
            return  (s * this.scale).toInt()
        }
        /**
         * Paints back to front: white, then the background, then the two dials, each rotated about
         * its own center, then the strips at the left and right edges.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if(!isInit)return

            if(!sys.is_app_init)return
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bmpBg, 0f, 0f, mPaint)

            canvas.save()
            // The pivot is the dial's top-left in pixels plus half its bitmap size, which is its
            // center. With w 1280 the left dial starts at 640-350-60 = 230 virtual units and the
            // right dial at 700.
            canvas.rotate(rotateKaisenbanLeft*-1, r(w/2-kaisenbanSize-60) + bmpKaisenban.width/2,r(h/2-kaisenbanSize/2)+bmpKaisenban.height/2)
            canvas.drawBitmap(bmpKaisenban, r(w/2-kaisenbanSize-60), r(h/2-kaisenbanSize/2), mPaint)
            canvas.restore()

            canvas.save()
            canvas.rotate(rotateKaisenbanRight, r(w/2+60) + bmpKaisenban.width/2,r(h/2-kaisenbanSize/2)+bmpKaisenban.height/2)
            canvas.drawBitmap(bmpKaisenban, r(w/2+60), r(h/2-kaisenbanSize/2), mPaint)
            canvas.restore()

            canvas.drawBitmap(bitmapLeft, 0f, 0f, mPaint)
            // The right strip starts at w-sideBarSize = 1060 virtual units, so it ends flush with
            // the right edge.
            canvas.drawBitmap(bitmapRight, r(w-sideBarSize), 0f, mPaint)

        }
    }


    private fun requestBtPermissions() {
        // Only above API level R, that is Android 12 and later, do BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN need a runtime grant. Earlier versions skip the request.
        if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.R) {
            val cc = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            val cs = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)

            if (cc != PackageManager.PERMISSION_GRANTED || cs != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                    ), REQUEST_ENABLE_BT
                )
            }
        }
    }
    /**
     * Request codes for permission requests; onRequestPermissionsResult matches
     * REQUEST_ENABLE_CAMERA.
     */
    companion object {
        const val REQUEST_ENABLE_BT = 1
        const val REQUEST_ENABLE_CAMERA = 4
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Back is consumed here, so pressing it does not finish the activity; other keys get
            // the default handling.
            KeyEvent.KEYCODE_BACK -> { // if the back key is pressed
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Searches only the already paired devices for the address, opens an RFCOMM socket and blocks
     * the caller in connect. Returns true only after connect has succeeded and the reader has
     * started. Returns false without the permission, when no paired device matches, or on any
     * error.
     */
    fun connectBtDevice(targetAddress:String): Boolean {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        try {
            val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter
            val pairedDevices = adapter.bondedDevices

            // Reset first, so a failed lookup does not reuse the device from an earlier call.
            targetDevice = null
            if(pairedDevices.isNotEmpty()){
                pairedDevices.forEach { device ->
                    val address = device?.address ?: ""
                    if(targetAddress==address)targetDevice = device
                }
            }

            if (targetDevice != null) {
                // Fixed service UUID passed to createRfcommSocketToServiceRecord.
                val uuid : UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                targetDevice?.let { device->
                    mBluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
                }
                mBluetoothSocket?.let{ soc->
                    try {
                        soc.connect();
                    ///////　接続完
                        mInput = soc.inputStream;
                        mOutput = soc.outputStream;

                        // The reader starts before the handshake so it catches the reply to
                        // CONNECT; a reply line starting with "Stancer Ver" makes it send STOP.
                        startReadThread()

                        // CONNECT goes out after 1 s, and START follows 1 s later if startCommand
                        // was called earlier.
                        this.handler.postDelayed({
                            commandConnect()
                            this.handler.postDelayed({
                                if (isStartCommand) {
                                    myReadThread?.commandStart()
                                }
                            }, 1000)
                        }, 1000)
                        sys.is_bt_connect = true
                        startService(Intent(this, BtService::class.java))
                        return true
                    } catch (e1: IOException) {
                        log.e(e1)
                        soc.close()
                    }
                }
            }
        } catch (ex: Exception) {
            log.e(ex)
        }
        return false
    }

    /**
     * Returns at once. DISCONNECT is written after 2 s, and after 3 s the loop flag is cleared and
     * the streams and socket are closed, so the device gets the command first. Closing the socket
     * makes a blocked read throw, which ends the reader through its catch.
     */
    fun disconnectBtDevice(): Boolean {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
            this.handler.postDelayed({
                myReadThread?.commandDisconnect()
            }, 2000)
            this.handler.postDelayed({
                try {
                    myReadThread?.isLoop = false
                }catch (e:Exception){
                    log.e(e)
                }
                try {
                    mOutput?.close()
                    mInput?.close()
                    mBluetoothSocket?.close()
                }catch (e:Exception){
                    log.e(e)
                }
            }, 3000)
        return true
    }
    /**
     * isStartCommand is recorded even with no reader, so a later connect sends START; with
     * myReadThread null, nothing is written now.
     */
    fun startCommand():Boolean{
        isStartCommand = true
        myReadThread?.commandStart()

        return true
    }
    fun stopCommand():Boolean{
        isStartCommand = false
        myReadThread?.commandStop()

        return true
    }
    /**
     * Write errors are only logged, and nothing is sent while there is no output stream.
     */
    private fun commandConnect(){
        if (this.mOutput != null) {
            try {
                val command = "CONNECT\n"
                this.mOutput!!.write(command.toByteArray())
            } catch (ev: Exception) {
                log.e(ev)
            }
        }

    }



    /**
     * Holds no streams of its own: startReadThread hands it the socket streams and canvasView.
     * Lines it reads go to the canvas, and its commands go to the same output stream that
     * commandConnect writes to.
     */
    class MyReadThread : Thread() {
        var startTime = 0L
        var endTime = 0L

        var statusText : TextView? = null
        var mInput: InputStream? = null
        var mOutput: OutputStream? = null

        private var isConnect = false

        /**
         * Cleared to end run. It is checked only between reads, so a blocked read ends only when
         * the stream closes or fails.
         */
        var isLoop = true
        private var dataCount = 0
        val handler = Handler(Looper.getMainLooper())
        var canvasView:CanvasView? = null

        private val sys = SystemController.getInstance()
        /**
         * Commands are ASCII lines ending in a newline, the same framing that run uses for
         * replies. Nothing is sent before the streams are set.
         */
        fun commandStart(){
            if (this.mOutput != null){
                this.startTime = System.currentTimeMillis()
                try {

                    if (this.mOutput != null) {
                        val command = "START,${Conf.DATA_RESOLUTION}\n"
                        this.mOutput!!.write(command.toByteArray())
                    }
                } catch (ev: Exception) {
                    log.e(ev)
                }
            }

        }
        fun commandStop(){
            if (this.mOutput != null) {
                try {
                    val command = "STOP\n"
                    this.mOutput!!.write(command.toByteArray())
                } catch (ev: Exception) {
                    log.e(ev)
                }
            }

        }

        fun commandDisconnect(){
            if (this.mOutput != null) {
                try {
                    val command = "DISCONNECT\n"
                    this.mOutput!!.write(command.toByteArray())
                } catch (ev: Exception) {
                    log.e(ev)
                }
            }

        }

        override fun run() {
            val readBuf = StringBuffer()
            while (this.isLoop) {
                if (this.mInput != null) {
                    try {
                        // Reads one byte at a time and takes each byte as one char. At end of
                        // stream read() gives -1; the require then throws
                        // IllegalArgumentException, which the catch below ends as a dropped link.
                        val byteData = this.mInput!!.read()
                        // A newline ends a line: the version banner marks the link as up, and any
                        // other line is treated as a sample. The buffer is emptied either way, so
                        // an empty line still reaches updateValue, fails its size check there and
                        // is ignored.
                        if (byteData == '\n'.code) {
                            val readStr = readBuf.toString()
                            if (readStr.startsWith("Stancer Ver")) {
                                isConnect = true
                                commandStop()
                            } else {
                                // Drawn on the UI thread, where measurements start and clear.
                                handler.post { canvasView?.updateValue(readStr) }
                                dataCount++
                            }
                            readBuf.delete(0, readBuf.length)
                            continue
                        }
                        require(byteData in 0..65535) { "Invalid Char code: $byteData" }
                        readBuf.append(byteData.toChar())
                    } catch (e: Exception) {
                        log.e(e)
                        this.isLoop = false
                        sys.is_bt_connect = false
                        sys.app.stopService(Intent(sys.app, BtService::class.java))
                    }
                }
            }

        }

    }



    /**
     * A new thread is made for each connection, since a Thread can be started only once.
     */
    private fun startReadThread() {// スレッド開始
        this.myReadThread = MyReadThread();
        this.myReadThread?.isLoop = true;
        this.myReadThread?.mInput = mInput
        this.myReadThread?.mOutput = mOutput
        this.myReadThread?.canvasView = canvasView
        this.myReadThread?.start();
    }

    /**
     * Example: a 1920x1200 base gives scale 1.5 and a virtual height of 1280*1200/1920 = 800. It
     * needs the laid-out size, because with base.width 0 the integer division for h throws.
     */
    fun initCanvas(){
                canvasView.rw = base.width
                canvasView.rh = base.height
                canvasView.scale = canvasView.rw.toFloat()/canvasView.w
                canvasView.h = canvasView.w*canvasView.rh/canvasView.rw
                canvasView.initCanvas()

    }

    /**
     * Clears old samples and the trace, then stamps startTime so WavePoint times count from here.
     * Samples arrive only once START has been sent, which this method does not do.
     */
    fun startMeasurement():Boolean{
        canvasView.measurementList.clear()
        canvasView.resetCanvas()
        canvasView.isMeasurement = true
        canvasView.startTime = System.currentTimeMillis()

        return true
    }
    /**
     * Leaves isMeasurement as it is, so an active recording goes on from the top of a cleared
     * strip.
     */
    fun clearMeasurement():Boolean{
        canvasView.measurementList.clear()
        canvasView.resetCanvas()
        return true
    }
    /**
     * Keeps measurementList and the drawn trace until the next start or clear.
     */
    fun stopMeasurement():Boolean{
        canvasView.isMeasurement = false
        return true
    }
    /**
     * Watching and START go together. Since the stream is shared, stopWatchCommand's STOP also
     * halts the data feeding a running measurement.
     */
    fun startWatchCommand():Boolean{
        canvasView.isWatch = true
        myReadThread?.commandStart()
        return true
    }
    fun stopWatchCommand():Boolean{
        canvasView.isWatch = false
        myReadThread?.commandStop()
        return true
    }

    /**
     * Only the camera request code is handled. If it is granted, the web view's barcode reader
     * starts; otherwise a dialog asks the user to allow the camera in the app settings, and its OK
     * button only closes it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_ENABLE_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    webView.startBarcodeReader()
                }else{
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("エラー")
                    builder.setMessage("カメラを起動できません\nアプリケーションの設定で許可して下さい")
                    builder.setPositiveButton(
                        "OK",
                        { dialog, which ->
                        }
                    )
                    builder.show()

                }
            }
        }
    }
    /**
     * Removal is posted, so it runs after any showProgress posted earlier to the same handler.
     */
    fun hideProgress() {
        try {
            handler.post {
                base.removeView(progressBase)
            }
        }catch (ex:Exception){}
    }
    /**
     * Builds a full-screen transparent overlay that is clickable and focusable, so touches do not
     * reach the views beneath, with a spinner on a rounded white background centered in it.
     */
    fun showProgress() {
        try{
        handler.post{

            progressBase = LinearLayout(this)
            progressBase?.layoutParams = ViewGroup.LayoutParams(mp, mp)
            progressBase?.setBackgroundColor(Color.argb(0, 0, 0, 0))
            progressBase?.gravity = Gravity.CENTER
            progressBase?.isClickable = true
            progressBase?.isFocusable = true
            base.addView(progressBase)

            progressBar = ProgressBar(this)
            progressBar?.layoutParams = ViewGroup.LayoutParams(wc, wc)
            progressBar?.setPadding(20,20,20,20 )
            progressBar?.setBackgroundColor(Color.argb(0, 0, 0, 0))


            // A StateListDrawable with one empty state set applies the rounded shape in every
            // state.
            val dr= StateListDrawable()

            val shape = GradientDrawable()
            shape.cornerRadius=20f
            shape.setColor(Color.WHITE)
            dr.addState( intArrayOf(), shape)
            progressBar?.background=dr

            progressBase?.addView(progressBar)



        }
        }catch (ex:Exception){ }
    }

}
