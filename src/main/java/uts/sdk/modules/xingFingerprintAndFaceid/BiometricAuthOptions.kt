/*
 * Holds the typed call options: prompt texts, which fall back to fixed defaults when null, and
 * optional success, fail and complete callbacks.
 */
package uts.sdk.modules.xingFingerprintAndFaceid

import io.dcloud.uts.UTSObject

open class BiometricAuthOptions(
    open var title: String? = null, 
    open var desc: String? = null, 
    open var cancelText: String? = null, 
    open var success: ((res: BiometricAuthResult) -> Unit)? = null, 
    open var fail: ((res: BiometricAuthFail) -> Unit)? = null, 
    open var complete: ((res: Any) -> Unit)? = null
): UTSObject() {}
