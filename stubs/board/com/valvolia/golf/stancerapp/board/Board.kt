// Stand-in for the stance board, a Bluetooth serial (SPP) device this machine lacks, on
// Robolectric's Bluetooth shadows. It shows up as a bonded device with a name and an address, and
// on each link the app opens it answers as the board does: CONNECT gets its version line,
// START,<ms> starts a line "<n>,<right>,<left>" every <ms> ms until STOP, and DISCONNECT hangs up,
// so the app reads the end of its stream. left and right are the raw readings it sends; its caller
// sets them.
package com.valvolia.golf.stancerapp.board

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Board(val name: String, val address: String) {
    @Volatile var left = 2048
    @Volatile var right = 2048
    /** The commands the app sent, in order. */
    val received = CopyOnWriteArrayList<String>()
    @Volatile private var paired = false

    fun pair() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        paired = true
        thread(isDaemon = true) {
            while (paired) link(device)
        }
    }

    fun unpair() {
        paired = false
    }

    /** Waits for the app to connect a fresh socket, then serves it until DISCONNECT. */
    private fun link(device: BluetoothDevice) {
        // Robolectric hands out one shared socket; dropping it gives the next link a fresh one.
        ShadowBluetoothDevice.reset()
        val socket = device.createRfcommSocketToServiceRecord(SPP)
        while (!socket.isConnected) {
            if (!paired) return
            Thread.sleep(5)
        }
        // The link's own thread writes the app's input; when it ends, the app's reads fail as on
        // a dropped link.
        thread(isDaemon = true) {
            val fromApp = shadowOf(socket).outputStreamSink
            val toApp = shadowOf(socket).inputStreamFeeder
            val line = StringBuilder()
            var every = 0L
            var next = 0L
            var n = 0
            try {
                while (paired) {
                    while (fromApp.available() > 0) {
                        val c = fromApp.read()
                        if (c != '\n'.code) {
                            line.append(c.toChar())
                            continue
                        }
                        val command = line.toString()
                        line.clear()
                        received += command
                        when {
                            command == "CONNECT" -> send(toApp, "Stancer Ver 1.0")
                            command.startsWith("START,") -> {
                                every = command.substringAfter(",").toLong()
                                next = System.currentTimeMillis()
                            }
                            command == "STOP" -> every = 0
                            command == "DISCONNECT" -> { toApp.close(); return@thread }
                        }
                    }
                    if (every > 0 && System.currentTimeMillis() >= next) {
                        send(toApp, "${n++},$right,$left")
                        next += every
                    }
                    Thread.sleep(1)
                }
            } catch (e: IOException) {
                // the app closed its end
            }
        }.join()
    }

    /** Writes one line; the flush wakes the app's waiting read at once, as a serial link does. */
    private fun send(toApp: OutputStream, line: String) {
        toApp.write("$line\n".toByteArray())
        toApp.flush()
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }
}
