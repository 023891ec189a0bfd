package uts.sdk.modules.xingFingerprintAndFaceid

import io.dcloud.uts.UTSObject

/**
 * Result handed to success when the prompt accepts a strong biometric.
 */
open class BiometricAuthResult(
    open var success: Boolean,
    open var message: String
) : UTSObject()
