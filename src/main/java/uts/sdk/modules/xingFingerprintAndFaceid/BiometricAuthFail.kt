/*
 * Error type handed to biometric fail callbacks, exposing a mutable numeric errCode.
 */
package uts.sdk.modules.xingFingerprintAndFaceid

import io.dcloud.uniapp.IUniError

interface BiometricAuthFail: IUniError {
    override var errCode: Number
}
