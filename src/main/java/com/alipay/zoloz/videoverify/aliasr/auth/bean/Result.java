package com.alipay.zoloz.videoverify.aliasr.auth.bean;

/**
 * A message the speech-transcription service sends back.
 */
public class Result extends Message {
}
