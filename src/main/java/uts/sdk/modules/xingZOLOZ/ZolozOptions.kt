package uts.sdk.modules.xingZOLOZ

import io.dcloud.uts.UTSObject

/**
 * zoloz参数
 */
open class ZolozOptions (
    open var success: ((data: Any) -> Unit)? = null,
    open var fail: ((error: Any) -> Unit)? = null,
    open var complete: ((data: Any) -> Unit)? = null
) : UTSObject()
