/* Stand-in voice server for trying the client; not a real voice server. */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * One client connection: its reader thread, its synchronized writes, its traffic counters and
 * the client state the server keeps (changed only under the server's lock).
 */
final class Session {
    /** Traffic kinds, as indexes into {@link #sent} and {@link #received}. */
    static final String[] KINDS = {"speech", "keepalive", "control"};

    private final StandInServer server;
    private final Socket socket;
    private final OutputStream out;
    private volatile boolean closing;

    /** Server to client, per kind. */
    final Counter[] sent = {new Counter(), new Counter(), new Counter()};
    /** Client to server, per kind. */
    final Counter[] received = {new Counter(), new Counter(), new Counter()};
    final long connectedAt = System.currentTimeMillis();
    final String ip;
    /** Time taken to answer the last keep-alive, in ms. */
    volatile double pingMs;

    /** 0 until clientinit succeeded. */
    int id;
    String nickname, version, platform, uid, description = "", awayMessage = "";
    boolean away, inputMuted, outputMuted, commander;
    int channel, channelGroup;
    final List<Integer> serverGroups = new ArrayList<>();
    final Set<Integer> subscriptions = new TreeSet<>();
    long lastActive = connectedAt;

    Session(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.ip = socket.getInetAddress().getHostAddress();
        Thread reader = new Thread(this::read, "standin-client");
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                received[kind(line)].add(line.getBytes(StandardCharsets.UTF_8).length + 1);
                if (closing) continue;
                if (line.startsWith("keepalive")) {
                    long start = System.nanoTime();
                    send(line);
                    pingMs = (System.nanoTime() - start) / 1e6;
                } else {
                    server.handle(this, line);
                }
            }
        } catch (IOException ignored) {
            // the connection ended
        } finally {
            server.dropped(this);
            closeNow();
        }
    }

    /** Writes one line; a failed write closes the connection. */
    synchronized void send(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            out.write(bytes);
            out.flush();
            sent[kind(line)].add(bytes.length);
        } catch (IOException e) {
            closeNow();
        }
    }

    /** Ends the connection after what was sent so far; lines still arriving are ignored. */
    synchronized void close() {
        closing = true;
        try {
            socket.shutdownOutput();
        } catch (IOException ignored) {
            // already closed
        }
        CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS).execute(this::closeNow);
    }

    void closeNow() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static int kind(String line) {
        return line.startsWith("voice ") ? 0 : line.startsWith("keepalive") ? 1 : 2;
    }

    /** Packets and bytes of one kind and direction, with per-second sums of the last minute. */
    static final class Counter {
        private long packets, bytes;
        private final long[] perSecond = new long[60], second = new long[60];

        synchronized void add(int n) {
            packets++;
            bytes += n;
            long now = System.currentTimeMillis() / 1000;
            int i = (int) (now % 60);
            if (second[i] != now) {
                second[i] = now;
                perSecond[i] = 0;
            }
            perSecond[i] += n;
        }

        /** {packets, bytes, bytes in the last whole second, bytes per second over the last minute}. */
        synchronized long[] snapshot() {
            long now = System.currentTimeMillis() / 1000, last = 0, minute = 0;
            for (int i = 0; i < 60; i++) {
                if (second[i] == now - 1) last = perSecond[i];
                if (second[i] > now - 60) minute += perSecond[i];
            }
            return new long[] {packets, bytes, last, minute / 60};
        }
    }
}
