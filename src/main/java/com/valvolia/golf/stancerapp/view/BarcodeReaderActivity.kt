/*
 * Screen that scans one barcode with the camera and sends the result to the main screen's web
 * view. Optional intent extras set the prompt, the close button label and a type value that is
 * echoed back. The first non-empty decode is wrapped as JSON with type and value, passed to
 * responseJson under "getBarcode", and then the screen finishes. The close button finishes without
 * sending anything. The scanner resumes in onResume and pauses in onPause and again in onDestroy.
 */
package com.valvolia.golf.stancerapp.view

import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.google.zxing.ResultPoint
import com.valvolia.golf.stancerapp.MainActivity
import com.valvolia.golf.stancerapp.R
import com.valvolia.golf.stancerapp.lib.BaseActivity
import com.valvolia.golf.stancerapp.lib.log
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView
import org.json.JSONObject

class BarcodeReaderActivity : BaseActivity() {
    private var mBarcodeView: CompoundBarcodeView? = null
    private var type = ""
    private var message = ""
    private var buttonText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Replaces the white base layout installed by BaseActivity.onCreate with this screen's
        // layout.
        setContentView(R.layout.activity_qr_code_read_in_view)
        supportActionBar?.hide()
        try {
            // Calling toString on a missing extra gives the text "null", so type becomes "null"
            // rather than empty.
            type = intent.getStringExtra("type").toString()
            message = intent.getStringExtra("message") ?: ""
            buttonText = intent.getStringExtra("button") ?: ""

        } catch (e: Exception) {
            log.e(e)
        }
        val text: TextView = findViewById(R.id.textView)
        if (message.length > 0) {
            text.text = message
        } else {
            // Default prompt used when no message extra was given.
            text.text = "この枠内にバーコードを表示して下さい"
        }

        val button: Button = findViewById(R.id.button)
        button.setOnClickListener {
            finish()
        }
        if (buttonText.length > 0) {
            button.text = buttonText
        }

        mBarcodeView = findViewById(R.id.barcodeView)
        val cameraSettings = mBarcodeView?.barcodeView?.cameraSettings
        cameraSettings?.requestedCameraId = 1


        // decodeSingle asks for one decode result, not a continuous stream.
        mBarcodeView?.decodeSingle(object : BarcodeCallback {
            override fun barcodeResult(barcodeResult: BarcodeResult) {
                val text = barcodeResult.text

                // Empty decode text is ignored, and the screen stays open.
                if (text.isNotEmpty()) {
                    val json = JSONObject()
                    json.put("type", type)
                    json.put("value", barcodeResult.text)

                    // If the main activity is not set, the result is dropped, but the screen still
                    // closes.
                    val main: MainActivity? = sys.app.main
                    main?.webView?.responseJson("getBarcode", json)
                    finish()
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }
        }
        )
        // A full-width space blanks out the scanner's default status text.
        mBarcodeView?.setStatusText("　")

        // Keep-screen-on is added one second after creation through the main-thread handler.
        handler.postDelayed({
            try {
                // 画面スリープを無効化
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                log.e(e)
            }
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        mBarcodeView?.resume()
    }

    override fun onPause() {
        super.onPause()
        mBarcodeView?.pause()
    }

    override fun onDestroy() {
        // The scanner is paused before its reference is cleared, so the camera is released even if
        // onPause was skipped.
        mBarcodeView?.pause()
        mBarcodeView = null
        super.onDestroy()
    }
}
