/*
 * Input to zolozstart: bizConfig is required, while each callback is optional and MYIZLZCallback
 * skips any that is null.
 */
package uts.sdk.modules.xingZOLOZ

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ZolozStartOptions (
    @JsonNotNull
    open var bizConfig: ZolozBizConfig,
    open var success: ((data: Any) -> Unit)? = null,
    open var fail: ((error: Any) -> Unit)? = null,
    open var complete: ((data: Any) -> Unit)? = null
) : UTSObject()
