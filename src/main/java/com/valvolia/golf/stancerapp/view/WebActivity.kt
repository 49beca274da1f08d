/*
 * Shows a web page full screen between a top bar with a close button and a bottom toolbar with
 * back, forward and reload buttons. initView builds every view in code, sizing each from the
 * screen's pixels and display density, and then loads the URL passed in the launching intent under
 * the key "url". The activity registers itself as the web view's WebViewListener, so
 * onPageFinished can enable or dim the back and forward buttons from the web view's history. The
 * close method ends the activity.
 */
package com.valvolia.golf.stancerapp.view

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.valvolia.golf.stancerapp.lib.BaseActivity
import com.valvolia.golf.stancerapp.lib.HybridWebView
import com.valvolia.golf.stancerapp.lib.WebViewListener

/**
 * WEBモーダル
 */
class WebActivity : BaseActivity() , WebViewListener {
    var url: String = ""

    private lateinit var self: WebActivity

    private lateinit var webView: HybridWebView

    private lateinit var btnClose: Button
    private lateinit var btnBack: Button
    private lateinit var btnForward: Button
    private lateinit var btnReload: Button

    private var isCallUpdatePlanList = false
    private var isLoadTop = false

    override fun initView() {
        super.initView()
        self = this
        // DISPLAY_POS_Y is 50 density-independent pixels converted to pixels, for example 150 px
        // at density 3.0. It is the height of both bars and the web view's top offset.
        val  DISPLAY_POS_Y: Int = (50 * resources.displayMetrics.density).toInt()
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        webView = HybridWebView(con)
        webView.clearCache(true);
        webView.parent = this;
        // The web view takes the full screen height minus both bars, for example 1920 - 300 = 1620
        // px at density 3.0. The margin on the next line places it just below the top bar.
        var layoutParams = RelativeLayout.LayoutParams(width, height - DISPLAY_POS_Y * 2)
        layoutParams.setMargins(0, DISPLAY_POS_Y, 0, 0)
        webView.setLayoutParams(layoutParams)
        webView.webViewListener = this
        base.addView(webView)

        var rl = RelativeLayout(this)
        layoutParams = RelativeLayout.LayoutParams(width, DISPLAY_POS_Y)
        layoutParams.setMargins(0, 0, 0, 0)
        rl.setLayoutParams(layoutParams)
        rl.setBackgroundColor(Color.rgb(13, 11, 72))
        base.addView(rl)

        var fl = RelativeLayout(this)
        layoutParams = RelativeLayout.LayoutParams(width, DISPLAY_POS_Y)
        // A top margin of the screen height minus the bar's own height puts this bar directly
        // under the web view.
        layoutParams.setMargins(0, height - DISPLAY_POS_Y, 0, 0)
        fl.setLayoutParams(layoutParams)
        fl.setBackgroundColor(Color.rgb(13, 11, 72))
        base.addView(fl)

        val navSize = (40 * resources.displayMetrics.density).toInt()
        val navMargin = (5 * resources.displayMetrics.density).toInt()
        btnClose = Button(this)
        btnClose.text = "閉じる"
        btnClose.setBackgroundColor(Color.TRANSPARENT)
        btnClose.setTextColor(Color.WHITE)
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * resources.displayMetrics.density)
        btnClose.gravity = Gravity.START
        var layoutParams2 = RelativeLayout.LayoutParams((100 * resources.displayMetrics.density).toInt(), navSize)
        layoutParams2.setMargins((10 * resources.displayMetrics.density).toInt(), navMargin, 0, 0)
        btnClose.setLayoutParams(layoutParams2)
        rl.addView(btnClose)
        // self is assigned at the start of initView, before this listener is created, so it is
        // initialized by the time the button is clicked.
        btnClose.setOnClickListener(View.OnClickListener { view: View? ->
            self.close()
        })

        btnBack = Button(this)
        btnBack.text = "\uf053"
        btnBack.typeface = sys.typeFaceFontAwesome
        btnBack.setBackgroundColor(Color.TRANSPARENT)
        btnBack.setTextColor(Color.WHITE)
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * resources.displayMetrics.density)
        layoutParams2 = RelativeLayout.LayoutParams(navSize, navSize)
        layoutParams2.setMargins(navMargin, navMargin, 0, 0)
        btnBack.setLayoutParams(layoutParams2)
        fl.addView(btnBack)
        btnBack.setOnClickListener(View.OnClickListener { view: View? ->
            webView.goBack()
        })

        // At 45 dp, the forward button starts exactly where the back button ends, since the back
        // button's 5 dp margin plus its 40 dp width reach 45 dp.
        val forwardPos = (45 * resources.displayMetrics.density).toInt()
        btnForward = Button(this)
        btnForward.text = "\uf054"
        btnForward.typeface = sys.typeFaceFontAwesome
        btnForward.setBackgroundColor(Color.TRANSPARENT)
        btnForward.setTextColor(Color.WHITE)
        btnForward.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * resources.displayMetrics.density)
        layoutParams2 = RelativeLayout.LayoutParams(navSize, navSize)
        layoutParams2.setMargins(forwardPos, navMargin, 0, 0)
        btnForward.setLayoutParams(layoutParams2)
        fl.addView(btnForward)
        btnForward.setOnClickListener(View.OnClickListener { view: View? ->
            webView.goForward()
        })

        btnReload = Button(this)
        btnReload.text = "\uf01e"
        btnReload.typeface = sys.typeFaceFontAwesome
        btnReload.setBackgroundColor(Color.TRANSPARENT)
        btnReload.setTextColor(Color.WHITE)
        btnReload.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * resources.displayMetrics.density)
        layoutParams2 = RelativeLayout.LayoutParams(navSize, navSize)
        // The reload button's left edge is width minus 45 dp and it is 40 dp wide, so it ends 5 dp
        // from the right edge. This mirrors the back button's spacing.
        layoutParams2.setMargins(width - forwardPos, navMargin, 0, 0)
        btnReload.setLayoutParams(layoutParams2)
        fl.addView(btnReload)
        btnReload.setOnClickListener(View.OnClickListener { view: View? ->
            webView.reload()
        })

        // This runs before any page loads, so the back and forward buttons start disabled and at
        // half alpha, because the new web view has no history yet.
        onPageFinished()

        // The !! makes initView throw if the launching intent carries no "url" string extra.
        url = intent.getStringExtra("url")!!
        webView.loadUrl(url)
    }

    /**
     * As the listener set on webView, this runs after a page loads. Each button is enabled at full
     * opacity when the web view can move that way in its history, and disabled at half alpha
     * otherwise.
     */
    override fun onPageFinished() {
        if (webView.canGoBack()) {
            btnBack.isEnabled = true
            btnBack.alpha = 1f
        } else {
            btnBack.isEnabled = false
            btnBack.alpha = 0.5f
        }
        if (webView.canGoForward()) {
            btnForward.isEnabled = true
            btnForward.alpha = 1f
        } else {
            btnForward.isEnabled = false
            btnForward.alpha = 0.5f
        }
    }

    /**
     * The close button reaches this method through self. It clears both flags and then ends the
     * activity with finish.
     */
    override fun close() {
        if (isCallUpdatePlanList) {
            isCallUpdatePlanList = false
        }
        if (isLoadTop) {
            isLoadTop = false
        }
        finish()
    }

    /**
     * Nothing is done when a page starts loading. The buttons are refreshed only when loading
     * finishes.
     */
    override fun onPageStarted() { }
}
