/*
 * Untyped options for script callers; biometricAuthByJs copies these fields into a
 * BiometricAuthOptions and wraps each callback in a lambda.
 */
package uts.sdk.modules.xingFingerprintAndFaceid

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class BiometricAuthOptionsJSONObject: UTSJSONObject() {
	open var title: String? = null;
	open var desc: String? = null;
	open var cancelText: String? = null;
	open var success: UTSCallback? = null;
	open var fail: UTSCallback? = null;
	open var complete: UTSCallback? = null;
}
