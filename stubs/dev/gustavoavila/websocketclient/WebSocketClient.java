// Replacement for the WebSocket client library, which is not served: the members that
// WillingRecognizerWS uses, handing on to org.java-websocket's client.
package dev.gustavoavila.websocketclient;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public abstract class WebSocketClient {
    private final URI uri;
    private int connectTimeout;
    private int readTimeout;
    private org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived(int reason, String description);

    public void setConnectTimeout(int milliseconds) {
        this.connectTimeout = milliseconds;
    }

    /** The connection counts as lost when nothing answers for this long. */
    public void setReadTimeout(int milliseconds) {
        this.readTimeout = milliseconds;
    }

    public void connect() {
        client = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(), null, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                onTextReceived(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                onBinaryReceived(toArray(bytes));
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                super.onWebsocketPing(conn, f);
                onPingReceived(toArray(f.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                onPongReceived(toArray(f.getPayloadData()));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Only a close that the server starts is received; one that close() starts is not
                // reported, so it cannot reset a session begun since.
                if (remote) {
                    onCloseReceived(code, reason);
                }
            }

            @Override
            public void onError(Exception e) {
                onException(e);
            }
        };
        // Unlike the library, which uses the read timeout as the socket's timeout in milliseconds,
        // this stub turns it into org.java-websocket's connection-lost check in whole seconds:
        // 2500 gives 2, and anything under 1000 gives 0, which switches the check off.
        client.setConnectionLostTimeout(readTimeout / 1000);
        client.connect();
    }

    public void send(String message) {
        client.send(message);
    }

    public void send(byte[] data) {
        client.send(data);
    }

    /**
     * Codes that may not go on the wire, such as 0, close the connection as a normal closure.
     * The close is not waited for, whatever the timeout.
     */
    public void close(int timeout, int code, String reason) {
        client.close(code < CloseFrame.NORMAL ? CloseFrame.NORMAL : code, reason);
    }

    private static byte[] toArray(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }
}
