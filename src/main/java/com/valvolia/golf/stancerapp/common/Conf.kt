/*
 * Compile-time constants shared across the app for timing, status bar colour, site access and
 * position sending.
 */
package com.valvolia.golf.stancerapp.common

//具体的な値はgitに乗せないようにしてください！
class Conf {
    companion object {

        /** 状態取得間隔 msec **/
        const val  DATA_RESOLUTION = 20L //最後に取得を試みた状態取得からの間隔

        const val COLOR_STATUS_BAR = 0xFF000000.toInt()
        const val SITE_URL = "https://xxx.co.jp/xxx/"
        const val SITE_HOST = "xxx.co.jp"
        const val BASIC_ID = "xxx"
        const val BASIC_PW = "xxx"

        const val SEND_POSITION_INTERVAL = 60000
    }
}
