// Stand-in for the speech-transcription WebSocket service that WillingRecognizerWS.url names, which
// can't be had. It listens on 127.0.0.1 and speaks the same protocol. Recognizing speech is
// something no served package does, so it takes the PCM bytes that are not zero (silence) as the
// UTF-8 text spoken; '.', '?' or '!' ends a sentence.
package speechservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class SpeechTranscriptionServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);

    private static class Session {
        String token;
        String appkey;
        String taskId;
        boolean transcribing;
        ByteArrayOutputStream sentence;
    }

    private SpeechTranscriptionServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    /** Starts a server on a free port and returns once it listens. */
    public static SpeechTranscriptionServer startLocal() throws InterruptedException {
        SpeechTranscriptionServer server = new SpeechTranscriptionServer();
        server.start();
        server.started.await();
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/ws/v1";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("token=")) {
                    session.token = pair.substring("token=".length());
                }
            }
        }
        conn.setAttachment(session);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        JSONObject header = JSON.parseObject(message).getJSONObject("header");
        String name = header.getString("name");
        if ("StartTranscription".equals(name)) {
            session.appkey = header.getString("appkey");
            session.taskId = header.getString("task_id");
            // Any token that is not empty passes here, whereas the real service also refuses
            // tokens that are invalid or expired.
            if (session.token == null || session.token.isEmpty()) {
                send(conn, session, "TaskFailed", "Gateway:ACCESS_DENIED:token is empty", null);
            } else if (session.appkey == null || session.appkey.isEmpty()) {
                send(conn, session, "TaskFailed", "Gateway:APPKEY_MISSING:appkey is empty", null);
            } else {
                session.transcribing = true;
                // No TranscriptionResultChanged events are ever sent, even when the request asks
                // for intermediate results as the real service allows.
                send(conn, session, "TranscriptionStarted", "Gateway:SUCCESS:Success.", null);
            }
        } else if ("StopTranscription".equals(name) && session.transcribing) {
            endSentence(conn, session);
            session.transcribing = false;
            send(conn, session, "TranscriptionCompleted", "Gateway:SUCCESS:Success.", null);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer pcm) {
        Session session = conn.getAttachment();
        if (!session.transcribing) {
            return;
        }
        while (pcm.hasRemaining()) {
            byte b = pcm.get();
            if (b == 0) {
                continue;
            }
            if (session.sentence == null) {
                session.sentence = new ByteArrayOutputStream();
                send(conn, session, "SentenceBegin", "Gateway:SUCCESS:Success.", null);
            }
            session.sentence.write(b);
            if (b == '.' || b == '?' || b == '!') {
                endSentence(conn, session);
            }
        }
    }

    private void endSentence(WebSocket conn, Session session) {
        if (session.sentence == null) {
            return;
        }
        String result = new String(session.sentence.toByteArray(), StandardCharsets.UTF_8).trim();
        session.sentence = null;
        // SentenceEnd carries only result and words here, while the real service also gives the
        // sentence index, times and confidence.
        JSONObject payload = new JSONObject(true);
        payload.put("result", result);
        JSONArray words = new JSONArray();
        for (String word : result.split("\\s+")) {
            words.add(new JSONObject().fluentPut("text", word));
        }
        payload.put("words", words);
        send(conn, session, "SentenceEnd", "Gateway:SUCCESS:Success.", payload);
    }

    private void send(WebSocket conn, Session session, String name, String statusText, JSONObject payload) {
        JSONObject header = new JSONObject(true);
        header.put("namespace", "SpeechTranscriber");
        header.put("name", name);
        // Unlike the real service, the header carries no numeric status code, only status_text.
        header.put("status_text", statusText);
        header.put("task_id", session.taskId);
        header.put("message_id", UUID.randomUUID().toString().replace("-", ""));
        JSONObject message = new JSONObject(true).fluentPut("header", header);
        if (payload != null) {
            message.put("payload", payload);
        }
        conn.send(message.toJSONString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
