/*
 * Activity that closes itself as soon as its view setup runs.
 */
package com.valvolia.golf.stancerapp.view

import com.valvolia.golf.stancerapp.lib.BaseActivity

class NotifyActivity : BaseActivity() {
    override fun initView() {
        super.initView()
        finish()
    }
}
