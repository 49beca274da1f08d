/*
 * Callbacks for web view page start, page finish and close requests.
 */
package com.valvolia.golf.stancerapp.lib

interface WebViewListener{
    fun onPageStarted()
    fun onPageFinished()
    fun close()
}
