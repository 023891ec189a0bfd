package com.alipay.zoloz.videoverify;

/**
 * Recorder of a willing-verification session; WillingVerificationStateMachine holds it.
 */
public class WillingVerificationRecorder {
}
