package com.valvolia.golf.stancerapp

import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.valvolia.golf.stancerapp.camera.Camera
import com.valvolia.golf.stancerapp.view.BarcodeReaderActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BarcodeTest {
    private val host = AppHost().launch()

    /**
     * The post runs 200 ms, in which AppHost grants the camera request and the app starts the
     * scanner. Building from that same intent gives the scanner the page's message and button
     * texts.
     */
    private fun openScanner(): BarcodeReaderActivity {
        host.post("""{"method":"getBarcode","param":{"type":"qr","message":"Scan it","button":"Back"}}""")
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(BarcodeReaderActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(BarcodeReaderActivity::class.java, intent).setup().get()
    }

    @Test
    fun grantedOpensScannerWithPageTextsAndButtonCloses() {
        val scanner = openScanner()
        assertEquals("Scan it", scanner.findViewById<TextView>(R.id.textView).text.toString())
        val button = scanner.findViewById<Button>(R.id.button)
        assertEquals("Back", button.text.toString())
        button.performClick()
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun scannedBarcodeAnswersPageAndCloses() {
        val scanner = openScanner()
        Camera.show(scanner.findViewById<CompoundBarcodeView>(R.id.barcodeView).barcodeView, "4901234567894")
        // run(0) still drains the main looper once, so the decode message that Camera posted is
        // handled and its answer caught.
        host.run(0)
        val answer = JSONObject(host.answer("getBarcode")!!)
        assertEquals("qr", answer.getString("type"))
        assertEquals("4901234567894", answer.getString("value"))
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun deniedCameraShowsErrorAndOpensNothing() {
        // Set before the post: AppHost reads it when the request appears during the post's drain,
        // and on denial grants nothing and reports PERMISSION_DENIED for each permission.
        host.permissionAnswer = PackageManager.PERMISSION_DENIED
        host.post("""{"method":"getBarcode","param":{"type":"qr"}}""")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("カメラを起動できません"))
        // The sequence ends at the first null, so it pops every started activity.
        val started = generateSequence { shadowOf(host.activity).nextStartedActivity }
        assertTrue(started.none { it.component?.className == BarcodeReaderActivity::class.java.name })
    }
}
