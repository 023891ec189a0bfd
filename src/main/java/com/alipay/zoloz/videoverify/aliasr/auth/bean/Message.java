/*
 * Carries one protocol message as public fields that fastjson fills and writes by name, which is
 * why the field names keep the JSON's snake case, such as task_id and status_text.
 */
package com.alipay.zoloz.videoverify.aliasr.auth.bean;

import java.util.List;

/**
 * A message of the speech-transcription WebSocket protocol, as fastjson writes and reads it.
 */
public class Message {
    public Header header;
    public Payload payload;

    public static class Header {
        public String appkey;
        public String namespace;
        public String name;
        public String task_id;
        public String message_id;
        public String status_text;
    }

    public static class Payload {
        public String format;
        /**
         * Boxed, so a message without them leaves them null.
         */
        public Integer sample_rate;
        public Boolean disfluency;
        public String result;
        public List<Object> words;
    }
}
