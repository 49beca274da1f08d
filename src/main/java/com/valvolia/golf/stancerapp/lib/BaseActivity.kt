/*
 * Base activity that sets up a title-less, hardware-accelerated window with a black status bar. It
 * then installs a white, full-size RelativeLayout as the content view and calls initView so
 * subclasses can build into it. Subclasses share the application instance, a main-thread handler,
 * the SystemController instance and shorthands for the layout sizes.
 */
package com.valvolia.golf.stancerapp.lib

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.valvolia.golf.stancerapp.common.AppApplication
import com.valvolia.golf.stancerapp.common.SystemController

abstract class BaseActivity : AppCompatActivity() {
    protected lateinit var con: Context
    protected lateinit var app: AppApplication
    protected val handler = Handler(Looper.getMainLooper())
    protected val wc = ViewGroup.LayoutParams.WRAP_CONTENT
    protected val mp = ViewGroup.LayoutParams.MATCH_PARENT
    protected val sys = SystemController.getInstance()
    protected lateinit var base: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to be called before any setContentView, so it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.statusBarColor = Color.BLACK
        app = AppApplication.instance
        con = this

        base = RelativeLayout(con)
        base.layoutParams = RelativeLayout.LayoutParams(mp,mp)
        base.setBackgroundColor(Color.WHITE)
        setContentView(base)
        // initView runs after base is the content view, so subclasses can add views to base; a
        // subclass that calls setContentView again replaces base.
        initView()

    }
    open fun initView(){

    }

    /**
     * Returns 0 until base has been laid out, so values read during onCreate or initView are zero.
     */
    fun getBaseHeight(): Int {
        return base.height
    }

    fun getBaseWidth(): Int {
        return base.width
    }

    fun setFullScreen() {
        window.insetsController?.hide(WindowInsets.Type.navigationBars())
        // Hidden navigation bars come back briefly when the user swipes from the edge.
        window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
