package com.valvolia.golf.stancerapp

import com.valvolia.golf.stancerapp.board.Board
import com.valvolia.golf.stancerapp.common.BtService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    private val host = AppHost().launch()
    private val board = Board("Stancer", "00:11:22:33:44:55").also { it.pair() }

    /**
     * Ends the board's link loop, so its thread stops serving once the test is over.
     */
    @After
    fun unpair() = board.unpair()

    /**
     * Returns the callback text, "true" or "false". The 1500 ms wait lets the board's thread read
     * CONNECT and send its version line back.
     */
    private fun connect(address: String = board.address): String? {
        host.post("""{"method":"connectBtDevice","param":{"address":"$address"}}""")
        host.run(1500)
        return host.answer("connectBtDevice")
    }

    private fun disconnect() {
        host.post("""{"method":"disconnectBtDevice"}""")
        host.run(3500)
    }

    @Test
    fun searchListsPairedBoard() {
        host.post("""{"method":"searchBtDevice"}""")
        val found = JSONObject(host.answer("searchBtDevice")!!)
        assertTrue(found.getBoolean("status"))
        val device = found.getJSONArray("list").getJSONObject(0)
        assertEquals(board.name, device.getString("name"))
        assertEquals(board.address, device.getString("address"))
    }

    @Test
    fun connectHandshakesAndRunsServiceUntilDisconnect() {
        // An address that is not bonded answers false. The board then logs only CONNECT and STOP
        // from the real connect, so the failed try sent it nothing.
        assertEquals("false", connect("AA:BB:CC:DD:EE:FF"))
        assertEquals("true", connect())
        assertEquals(listOf("CONNECT", "STOP"), board.received)
        val started = shadowOf(host.activity.application).nextStartedService
        assertEquals(BtService::class.java.name, started.component!!.className)
        // Robolectric does not run a started service by itself, so it is built from the captured
        // intent to reach its foreground notification.
        val service = Robolectric.buildService(BtService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Bluetooth接続中です", notification.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        disconnect()
        host.run(3000)
        assertEquals("DISCONNECT", board.received.last())
        host.post("""{"method":"getBtStatus"}""")
        assertEquals(false, JSONObject(host.answer("getBtStatus")!!).getBoolean("is_bt_connect"))
        assertEquals(BtService::class.java.name, shadowOf(host.activity.application).nextStoppedService.component!!.className)
    }

    @Test
    fun startCommandStreamsAndResumesAfterReconnect() {
        connect()
        host.post("""{"method":"startCommand"}""")
        assertEquals("START,20", board.received.last())
        disconnect()
        connect()
        host.run(1000)
        // After reconnecting, the app sends START,20 again without another startCommand, so the
        // stream resumes on its own.
        assertEquals(listOf("CONNECT", "STOP", "START,20"), board.received.takeLast(3))
        host.post("""{"method":"stopCommand"}""")
        assertEquals("STOP", board.received.last())
    }

    @Test
    fun watchPushesCalibratedAngles() {
        // Both sides span 1800 counts over 180 degrees, which is 10 per degree. Left 2300 is 300
        // past center toward its In90 and is expected as -30. Right 1800 is 200 toward its In90
        // and is expected as -20.
        host.post("""{"method":"saveCalibration","param":{"calibrationLeftCenter":2000,"calibrationLeftIn90":2900,"calibrationLeftOut90":1100,"calibrationRightCenter":2000,"calibrationRightIn90":1100,"calibrationRightOut90":2900}}""")
        board.left = 2300
        board.right = 1800
        connect()
        host.post("""{"method":"startWatchCommand"}""")
        host.run(500)
        val watch = host.answers.last { it.contains("_watchBLTCallback") }
        val data = JSONObject(watch.substringAfter("_watchBLTCallback(").removeSuffix(")"))
        assertEquals(-30.0, data.getDouble("rotateKaisenbanLeft"), 0.0)
        assertEquals(-20.0, data.getDouble("rotateKaisenbanRight"), 0.0)
        host.post("""{"method":"stopWatchCommand"}""")
        assertEquals("STOP", board.received.last())
    }

    @Test
    fun measurementRecordsOnlyWhileMeasuring() {
        connect()
        host.post("""{"method":"startCommand"}""")
        host.post("""{"method":"startMeasurement"}""")
        host.run(500)
        host.post("""{"method":"stopMeasurement"}""")
        host.post("""{"method":"getMeasurement"}""")
        val samples = JSONObject(host.answer("getMeasurement")!!).getJSONArray("list")
        // Samples arrive while the 20 ms stream runs between startMeasurement and stopMeasurement.
        // The later 300 ms run must add none, and clearMeasurement must leave an empty list.
        assertTrue(samples.length() > 5)
        host.run(300)
        host.post("""{"method":"getMeasurement"}""")
        assertEquals(samples.length(), JSONObject(host.answer("getMeasurement")!!).getJSONArray("list").length())
        host.post("""{"method":"clearMeasurement"}""")
        host.post("""{"method":"getMeasurement"}""")
        assertEquals(JSONArray().toString(), JSONObject(host.answer("getMeasurement")!!).getJSONArray("list").toString())
    }
}
