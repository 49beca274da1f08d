/*
 * Logging helpers that tag each message with the calling class, method and line, taken from the
 * current stack trace. The package name is stripped from the class name to shorten the tag.
 * Messages are built with String.format. In d, i and e(String) any exception is swallowed, so a
 * bad format or a missing app instance drops the line. The Throwable overload instead logs the
 * failure under a fixed tag.
 */
package com.valvolia.golf.stancerapp.lib

import android.util.Log
import com.valvolia.golf.stancerapp.common.SystemController
import java.io.PrintWriter
import java.io.StringWriter

class log {
    companion object {
        fun d(str: String, vararg v: Any?) {
            try{
                val base = SystemController.getInstance().app.packageName
                // trace[0] is this helper itself, so trace[1] is the frame that called it.
                val trace = Throwable().stackTrace
                // Tag is the caller's class (without the package prefix), method and line
                val tag = "${trace[1].className.replace("$base.", "")}.${trace[1].methodName}:${trace[1].lineNumber}"
                // For example, d("x=%d", 5) logs "x=5". If the arguments don't match the format,
                // String.format throws and nothing is logged.
                Log.d(tag, String.format(str, *v))
            }catch(e: Exception) {}
        }

        fun i(str: String, vararg v: Any?) {
            try{
                val base = SystemController.getInstance().app.packageName
                val trace = Throwable().stackTrace

                val tag = "${trace[1].className.replace("$base.", "")}.${trace[1].methodName}:${trace[1].lineNumber}"
                Log.i(tag, String.format(str, *v))
            }catch(e: Exception) {}
        }

        fun e(str: String, vararg v: Any?) {
            try{
                val base = SystemController.getInstance().app.packageName
                val trace = Throwable().stackTrace

                val tag = "${trace[1].className.replace("$base.", "")}.${trace[1].methodName}:${trace[1].lineNumber}"
                Log.e(tag, String.format(str, *v))
            }catch(e: Exception) {}
        }

        fun e(e: Throwable) {
            try{
                val base = SystemController.getInstance().app.packageName
                val trace = Throwable().stackTrace

                val tag = "${trace[1].className.replace("$base.", "")}.${trace[1].methodName}:${trace[1].lineNumber}"
                // The throwable's full printed stack trace, causes included, is collected as text
                // and logged as a single entry.
                val sw = StringWriter(256)
                val pw = PrintWriter(sw, false)
                e.printStackTrace(pw)
                pw.flush()
                Log.e(tag, "$sw")
            }catch(e: Exception){
                // Fallback when building the tag or trace fails.
                Log.e("stancer","$e")
            }

        }
    }
}
