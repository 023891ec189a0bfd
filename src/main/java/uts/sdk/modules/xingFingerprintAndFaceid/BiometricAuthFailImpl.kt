/*
 * A concrete biometric error: each instance gets the shared subject string and the numeric code
 * passed to its constructor.
 */
package uts.sdk.modules.xingFingerprintAndFaceid

import io.dcloud.uniapp.UniError

open class BiometricAuthFailImpl: UniError, BiometricAuthFail {
    override lateinit var errCode: Number

    constructor(errCode: Number) : super() {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
    }
}
