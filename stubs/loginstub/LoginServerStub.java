/*
 * A plain stand-in for the QR-login server, for runs and tests on this machine; not a rebuild of it.
 * OkHttp's MockWebServer does the WebSocket upgrade, and only the MQTT 5 that the login service sends
 * and reads is spoken: CONNECT (answered with CONNACK 0, or 156 and a server reference while the
 * path does not end with the reference it was started with), SUBSCRIBE and PINGREQ. publish() plays
 * the phone's part: a person scanning, confirming or refusing the login.
 */
package loginstub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class LoginServerStub {
    private final MockWebServer server = new MockWebServer();
    private final String serverReference;
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    /** Each packet received, e.g. "CONNECT ABC /ws/handshake", "SUBSCRIBE management.qrcode_login/ABC", "PINGREQ". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** serverReference: null, or the reference that a CONNECT's path must end with to be accepted. */
    public LoginServerStub(String serverReference) {
        this.serverReference = serverReference;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return upgrade(request.getPath());
            }
        });
    }

    /** Serves on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private MockResponse upgrade(String path) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                onPacket(socket, path, ByteBuffer.wrap(bytes.toByteArray()));
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, null);
            }
        });
    }

    private void onPacket(WebSocket socket, String path, ByteBuffer in) {
        int type = (in.get() & 0xFF) >> 4;
        readVarInt(in); // remaining length
        if (type == 1) {
            readString(in); // protocol name "MQTT"
            in.position(in.position() + 4); // protocol level, connect flags, keep-alive
            String qrcodeId = readProperties(in).get("userID");
            log("CONNECT " + qrcodeId + " " + path);
            if (serverReference != null && !path.endsWith(serverReference)) {
                send(socket, 0x20, new byte[] {0, (byte) 156}, properties(0x1C, encodeString(serverReference)));
                return;
            }
            sockets.put(qrcodeId, socket);
            send(socket, 0x20, new byte[] {0, 0}, properties());
        } else if (type == 8) {
            byte[] packetId = {in.get(), in.get()};
            readProperties(in);
            log("SUBSCRIBE " + readString(in));
            send(socket, 0x90, packetId, properties(), new byte[] {0});
        } else if (type == 12) {
            log("PINGREQ");
            send(socket, 0xD0);
        } else {
            log("packet of type " + type);
        }
    }

    /** Sends a QoS 0 PUBLISH of the given type to the socket that connected with this QR id. */
    public void publish(String type, String qrcodeId, byte[] payload) {
        WebSocket socket = sockets.get(qrcodeId);
        if (socket == null) {
            throw new IllegalStateException("no connection for QR id " + qrcodeId);
        }
        byte[] typeProperty = concat(encodeString("type"), encodeString(type));
        send(socket, 0x30, encodeString("management.qrcode_login/" + qrcodeId), properties(0x26, typeProperty), payload);
    }

    private void log(String packet) {
        received.add(packet);
        System.out.println("stand-in got " + packet);
    }

    private static void send(WebSocket socket, int header, byte[]... parts) {
        byte[] body = concat(parts);
        socket.send(ByteString.of(concat(new byte[] {(byte) header}, encodeVarInt(body.length), body)));
    }

    /** A property block: its length, then at most one property, its identifier and its value. */
    private static byte[] properties(int identifier, byte[] value) {
        byte[] property = concat(new byte[] {(byte) identifier}, value);
        return concat(encodeVarInt(property.length), property);
    }

    private static byte[] properties() {
        return new byte[] {0};
    }

    private static Map<String, String> readProperties(ByteBuffer in) {
        int end = readVarInt(in) + in.position(); // the length is read first, then where the block starts
        Map<String, String> userProperties = new HashMap<>();
        while (in.position() < end) {
            int identifier = in.get() & 0xFF;
            if (identifier == 0x26) {
                userProperties.put(readString(in), readString(in));
            } else if (identifier == 0x15) {
                readString(in); // authentication method
            } else {
                throw new IllegalArgumentException("unexpected MQTT property " + identifier);
            }
        }
        return userProperties;
    }

    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] encodeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return concat(new byte[] {(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
    }

    private static int readVarInt(ByteBuffer in) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int digit = in.get() & 0xFF;
            value |= (digit & 0x7F) << shift;
            if ((digit & 0x80) == 0) {
                return value;
            }
        }
    }

    private static byte[] encodeVarInt(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        do {
            out.write((value & 0x7F) | (value > 0x7F ? 0x80 : 0));
            value >>>= 7;
        } while (value > 0);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * Arguments: port [serverReference]. Each line of standard input, "type qrcodeId [payload]", is
     * published, e.g. "scanned ABC", then "cookies ABC {"cookies":{"uin":"123"}}".
     */
    public static void main(String[] args) throws IOException {
        LoginServerStub stub = new LoginServerStub(args.length > 1 ? args[1] : null);
        System.out.println("stand-in serves ws://127.0.0.1:" + stub.start(Integer.parseInt(args[0])));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split(" ", 3);
            if (words.length < 2) {
                System.out.println("type: <type> <qrcodeId> [payload]");
                continue;
            }
            try {
                stub.publish(words[0], words[1], words.length > 2 ? words[2].getBytes(StandardCharsets.UTF_8) : new byte[0]);
                System.out.println("stand-in sent " + words[0] + " to " + words[1]);
            } catch (IllegalStateException e) {
                System.out.println(e.getMessage());
            }
        }
        stub.shutdown();
    }
}
