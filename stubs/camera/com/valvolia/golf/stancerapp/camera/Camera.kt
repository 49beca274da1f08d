// Stand-in for the camera that this machine lacks: it shows the scanner one barcode. The barcode is
// really encoded to an image and decoded back with zxing core, and the result is handed to the
// scanner view as its decoder thread hands one over on a device: a zxing_decode_succeeded message
// to the view's result handler, which calls the callback registered with decodeSingle.
package com.valvolia.golf.stancerapp.camera

import android.os.Handler
import android.os.Message
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.R
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView

object Camera {
    fun show(view: BarcodeView, text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE) {
        val size = 200
        val matrix = MultiFormatWriter().encode(text, format, size, size)
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) 0xFF000000.toInt() else -1 }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(size, size, pixels)))
        val result = MultiFormatReader().decode(image)
        val field = BarcodeView::class.java.getDeclaredField("resultHandler")
        field.isAccessible = true
        Message.obtain(field.get(view) as Handler, R.id.zxing_decode_succeeded, BarcodeResult(result, null)).sendToTarget()
    }
}
