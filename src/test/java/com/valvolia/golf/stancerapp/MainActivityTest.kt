package com.valvolia.golf.stancerapp

import android.Manifest
import android.view.ViewGroup
import com.valvolia.golf.stancerapp.common.SystemController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost().launch()

    @Test
    fun startLoadsTopPageOverCanvasAndAsksBluetooth() {
        val main = host.activity
        assertEquals("file:///android_asset/www/index.html", shadowOf(main.webView).lastLoadedUrl)
        val base = main.canvasView.parent as ViewGroup
        assertTrue(base.indexOfChild(main.webView) > base.indexOfChild(main.canvasView))
        assertTrue(main.canvasView.rw > 0 && main.canvasView.scale > 0f)
        val asked = shadowOf(main).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.contains(Manifest.permission.BLUETOOTH_CONNECT))
    }

    @Test
    fun readyMarksAppInitialised() {
        SystemController.is_app_init = false
        host.post("""{"method":"ready"}""")
        assertEquals(listOf("javascript:window.hybridlibs._nativeCallback('ready', true)"), host.answers)
        assertTrue(SystemController.is_app_init)
    }
}
