/*
 * Runs biometric authentication. biometricAuth checks from the app context whether strong
 * biometrics are available. If they are not, it reports code 9010001 through both fail and
 * complete. Otherwise it builds the prompt and shows it through the main dispatcher, and
 * MyAuthenticationCallback reports the outcome. biometricAuthByJs first turns the JSON-object
 * options into the typed form.
 */
package uts.sdk.modules.xingFingerprintAndFaceid

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA

import java.util.concurrent.Executor

val UniErrorSubject = "uts-api"

val BiometricAuthErrors = Map<Number, String>(
    _uA(
        _uA(9010001, "设备不支持生物识别"),
        _uA(9010002, "未录入指纹或人脸信息"),
        _uA(9010003, "用户取消"),
        _uA(9010004, "识别失败")
    )
)


val biometricAuth = fun(options: BiometricAuthOptions) {
    val context = UTSAndroid.getAppContext()!!
    val biometricManager = BiometricManager.from(context)
    // Each null prompt text falls back to a fixed English default.
    val title = if (options.title == null) "Biometric login for my app" else options.title!!
    val desc = if (options.desc == null) "Verifying on the line" else options.desc!!
    val cancel = if (options.cancelText == null) "Cancel" else options.cancelText!!
    // Only strong biometrics are accepted
    if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
        options.fail?.invoke(
            BiometricAuthFailImpl(9010001)
        )
        options.complete?.invoke(BiometricAuthFailImpl(9010001))
        return
    }
    val promptInfo = BiometricPrompt.PromptInfo.Builder().setTitle(title).setDescription(desc).setNegativeButtonText(
        cancel
    ).build()
    // The cast throws if the current activity is null or is not a FragmentActivity, which this
    // BiometricPrompt constructor takes.
    val activity = UTSAndroid.getUniActivity() as FragmentActivity
    // Creating and showing the prompt is posted to the main dispatcher, and its callbacks run on
    // the main executor, so biometricAuth returns before any outcome is reported.
    UTSAndroid.getDispatcher("main").async(fun(_: Any?){
        val executor: Executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(activity, executor, MyAuthenticationCallback(options))
        biometricPrompt.authenticate(promptInfo)
    }
    )
}

fun biometricAuthByJs(options: BiometricAuthOptionsJSONObject){
  // Each callback is wrapped so that a missing script callback is simply skipped.
  val data = BiometricAuthOptions(
    title = options.title,
    desc = options.desc,
    cancelText = options.cancelText,
    success = { options.success?.invoke(it) },
    fail = { options.fail?.invoke(it) },
    complete = { options.complete?.invoke(it) }
  )
  biometricAuth(data)
}
