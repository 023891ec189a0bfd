/*
 * JS-side input that zolozstartByJs converts into ZolozStartOptions; bizConfig is lateinit, so
 * reading it before it is assigned throws.
 */
package uts.sdk.modules.xingZOLOZ

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * zoloz参数
 */
open class ZolozStartOptionsJSONObject : UTSJSONObject() {
    open lateinit var bizConfig: ZolozBizConfig

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null
    
    open var complete: UTSCallback? = null
}
