/*
 * Process-wide singleton holding app state: the Application, an icon typeface loaded from assets,
 * connection and push flags, and left and right calibration readings with a derived per-degree
 * ratio for each side. init must run first, as AppApplication.onCreate does, because app and the
 * typeface are lateinit. saveCalibration and loadCalibration round-trip the six raw readings as
 * one JSON string under the calibration settings key through ComLib.
 */
package com.valvolia.golf.stancerapp.common

import android.graphics.Typeface
import com.valvolia.golf.stancerapp.lib.log
import org.json.JSONObject

object SystemController {

    lateinit var app: AppApplication          //Application自身
    public var is_app_init:Boolean= false

    lateinit var typeFaceFontAwesome:Typeface
    fun getInstance(): SystemController {
        return this
    }

    var is_bt_connect:Boolean = false

    fun init(app: AppApplication) {
        this.app = app


        val typeFace = Typeface.createFromAsset(app.assets, "font/materialicons/MaterialIcons-Regular.ttf")
        this.typeFaceFontAwesome = typeFace

    }

    fun test():Int{
        // Post-increment: the first call returns 0, the next 1.
        return testCnt++
    }

    private var testCnt = 0
    var device_token = ""
    var push_receive = true


    var calibrationLeftOut90 = 1024
    var calibrationLeftCenter = 2048
    var calibrationLeftIn90 = 3072
    /**
     * With the defaults this is (2048 - 1024) / 90, about 11.38 readings per degree; it is
     * recomputed only in loadCalibration, so assigning raw fields elsewhere leaves it unchanged.
     */
    var calibrationLeftAngleRatio = (calibrationLeftCenter-calibrationLeftOut90)/90f

    var calibrationRightIn90 = 1024
    var calibrationRightCenter = 2048
    var calibrationRightOut90 = 3072
    var calibrationRightAngleRatio = (calibrationRightCenter-calibrationRightIn90)/90f

    fun saveCalibration(){
        try {
            var json = JSONObject()
            json.put("calibrationLeftCenter", calibrationLeftCenter)
            json.put("calibrationLeftIn90", calibrationLeftIn90)
            json.put("calibrationLeftOut90", calibrationLeftOut90)

            json.put("calibrationRightCenter", calibrationRightCenter)
            json.put("calibrationRightIn90", calibrationRightIn90)
            json.put("calibrationRightOut90", calibrationRightOut90)
            var string = json.toString()
            // Only the six raw readings are stored; the ratios are rebuilt from them on load.
            ComLib.save(app,"calibration",string)
        }catch (e:Exception){
            log.e(e)
        }
    }

    fun loadCalibration(){
        try {
            var string = ComLib.load(app,"calibration")
            // An empty string, meaning nothing saved yet, keeps the defaults.
            if(string.length>0){
                var json = JSONObject(string)

                // All six keys are read before any field is assigned, so a missing or non-integer
                // key throws JSONException and leaves every current value untouched.
                var tmp_calibrationLeftCenter = json.getInt("calibrationLeftCenter")
                var tmp_calibrationLeftIn90 = json.getInt("calibrationLeftIn90")
                var tmp_calibrationLeftOut90 = json.getInt("calibrationLeftOut90")

                var tmp_calibrationRightCenter = json.getInt("calibrationRightCenter")
                var tmp_calibrationRightIn90 = json.getInt("calibrationRightIn90")
                var tmp_calibrationRightOut90 = json.getInt("calibrationRightOut90")

                calibrationLeftCenter = tmp_calibrationLeftCenter
                calibrationLeftIn90 = tmp_calibrationLeftIn90
                calibrationLeftOut90 = tmp_calibrationLeftOut90

                calibrationRightCenter = tmp_calibrationRightCenter
                calibrationRightIn90 = tmp_calibrationRightIn90
                calibrationRightOut90 = tmp_calibrationRightOut90

                calibrationLeftAngleRatio = (calibrationLeftCenter-calibrationLeftOut90)/90f
                calibrationRightAngleRatio = (calibrationRightCenter-calibrationRightIn90)/90f
            }
        }catch (e:Exception){
            log.e(e)
        }
    }

    var shop_id = "99999" //TODO set 初期値
}
