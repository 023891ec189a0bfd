/*
 * Turns BiometricPrompt outcomes into calls on the caller's option callbacks: success gets a
 * BiometricAuthResult, while platform errors and rejected attempts both call fail with code
 * 9010004. This class invokes only success and fail.
 */
package uts.sdk.modules.xingFingerprintAndFaceid

import androidx.biometric.BiometricPrompt

import io.dcloud.uts.console

open class MyAuthenticationCallback(
    private var options: BiometricAuthOptions
) : BiometricPrompt.AuthenticationCallback() {

    // Forwards the platform error callback (e.g. user cancel, lockout)
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Boxes the Int code, turns the message into a String, then hands both to the overridable
        // overload below.
        onAuthenticationError(errorCode as Number, errString.toString())
    }

    open fun onAuthenticationError(errorCode: Number, errString: String) {
        console.error("Authentication error:", errString, errorCode)
        options.fail?.invoke(
            BiometricAuthFailImpl(9010004)
        )
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        console.log("Authentication succeeded", result)
        val res = BiometricAuthResult(
            true,
            "success"
        )
        options.success?.invoke(res)
    }

    /**
     * The platform calls this on each unrecognised attempt while the prompt stays open, so fail
     * can fire several times in one call.
     */
    override fun onAuthenticationFailed() {
        console.error("Authentication failed")
        options.fail?.invoke(
            BiometricAuthFailImpl(9010004)
        )
    }

}
