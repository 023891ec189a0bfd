/*
 * Holds the locale, zlzConfig and RSA public key that zolozstart copies into the request.
 */
package uts.sdk.modules.xingZOLOZ

import io.dcloud.uts.UTSObject

open class ZolozBizConfig (
    open var locale: String? = null,
    open var zlzConfig: String? = null,
    open var rsaPubKey: String? = null
) : UTSObject()
