/*
 * JS-side callbacks that zolozgetmetainfoByJs wraps into ZolozOptions; each is optional and
 * skipped when null.
 */
package uts.sdk.modules.xingZOLOZ

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * zoloz参数
 */
open class ZolozOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null
    
    open var complete: UTSCallback? = null
}
