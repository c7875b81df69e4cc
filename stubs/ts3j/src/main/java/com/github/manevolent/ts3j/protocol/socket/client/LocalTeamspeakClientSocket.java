// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.protocol.socket.client;

import com.github.manevolent.ts3j.api.Channel;
import com.github.manevolent.ts3j.api.Client;
import com.github.manevolent.ts3j.audio.Microphone;
import com.github.manevolent.ts3j.command.CommandException;
import com.github.manevolent.ts3j.command.CommandFuture;
import com.github.manevolent.ts3j.command.MultiCommand;
import com.github.manevolent.ts3j.command.SingleCommand;
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter;
import com.github.manevolent.ts3j.enums.CodecType;
import com.github.manevolent.ts3j.event.BaseEvent;
import com.github.manevolent.ts3j.event.ChannelCreateEvent;
import com.github.manevolent.ts3j.event.ChannelDeletedEvent;
import com.github.manevolent.ts3j.event.ChannelEditedEvent;
import com.github.manevolent.ts3j.event.ChannelGroupListEvent;
import com.github.manevolent.ts3j.event.ChannelListEvent;
import com.github.manevolent.ts3j.event.ChannelMovedEvent;
import com.github.manevolent.ts3j.event.ChannelSubscribedEvent;
import com.github.manevolent.ts3j.event.ChannelUnsubscribedEvent;
import com.github.manevolent.ts3j.event.ClientChannelGroupChangedEvent;
import com.github.manevolent.ts3j.event.ClientJoinEvent;
import com.github.manevolent.ts3j.event.ClientLeaveEvent;
import com.github.manevolent.ts3j.event.ClientMovedEvent;
import com.github.manevolent.ts3j.event.ClientPokeEvent;
import com.github.manevolent.ts3j.event.ClientUpdatedEvent;
import com.github.manevolent.ts3j.event.DisconnectedEvent;
import com.github.manevolent.ts3j.event.ServerEditedEvent;
import com.github.manevolent.ts3j.event.ServerGroupClientAddedEvent;
import com.github.manevolent.ts3j.event.ServerGroupClientDeletedEvent;
import com.github.manevolent.ts3j.event.ServerGroupListEvent;
import com.github.manevolent.ts3j.event.TS3Listener;
import com.github.manevolent.ts3j.event.TextMessageEvent;
import com.github.manevolent.ts3j.event.UnknownTeamspeakEvent;
import com.github.manevolent.ts3j.identity.LocalIdentity;
import com.github.manevolent.ts3j.protocol.PacketKind;
import com.github.manevolent.ts3j.protocol.ProtocolRole;
import com.github.manevolent.ts3j.protocol.packet.PacketBody0Voice;
import com.github.manevolent.ts3j.protocol.packet.PacketBody1VoiceWhisper;
import com.github.manevolent.ts3j.protocol.packet.statistics.PacketStatistics;
import com.github.manevolent.ts3j.util.Pair;
import com.github.manevolent.ts3j.util.Ts3Crypt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A client connection to the server over one TCP socket: UTF-8 lines in the query syntax
 * ({@code name key=value|key=value}). Commands are answered in the order sent by data lines and
 * one {@code error} line; {@code notify} lines are events, handed to the listeners on one event
 * thread in arrival order; {@code voice} lines carry voice frames. A keep-alive line goes out
 * every second (its echo measures the ping) and the microphone is asked every 20 ms.
 */
public class LocalTeamspeakClientSocket {

    private static final String DEFAULT_VERSION = "3.6.2 [Build: 1690193193]";
    /** How many keep-alive round trips the ping is averaged over. */
    private static final int PING_SAMPLES = 10;
    /** How long {@link #disconnect} waits for the server's answer. */
    private static final long DISCONNECT_TIMEOUT_MS = 5_000L;

    private final List<TS3Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> options = new ConcurrentHashMap<>();
    private final Map<PacketKind, PacketStatistics> statistics = new EnumMap<>(PacketKind.class);

    /** Commands sent and not yet answered, oldest first; added to under {@link #writeLock}. */
    private final Deque<Pending> pending = new ConcurrentLinkedDeque<>();
    private final Object writeLock = new Object();

    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "ts3j-events"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "ts3j-timer"));

    /** Send times of the keep-alives not yet echoed, by id. */
    private final Map<Integer, Long> keepalives = new ConcurrentHashMap<>();
    private final AtomicInteger keepaliveId = new AtomicInteger();
    /** The last round trips in seconds. */
    private final Deque<Double> pings = new ArrayDeque<>();

    private LocalIdentity identity;
    private String nickname;
    private String hwid = "";
    private volatile Consumer<PacketBody0Voice> voiceHandler;
    private volatile Consumer<PacketBody1VoiceWhisper> whisperHandler;
    private volatile Consumer<Throwable> exceptionHandler;
    private volatile Microphone microphone;

    private Socket socket;
    private Writer out;
    private volatile int clientId = -1;
    private volatile String serverName;
    /** True once the handshake succeeded; only then does the end raise a DisconnectedEvent. */
    private volatile boolean established;
    /** True once the connection is being closed on purpose: read errors are then not reported. */
    private volatile boolean closing;
    /** True once the connection ended. */
    private volatile boolean ended;
    /** Reason message of the DisconnectedEvent: the reasonmsg of our own leftview. */
    private volatile String leaveReason;

    /** Touched only by the timer thread. */
    private boolean speaking;
    private CodecType speechCodec;

    public LocalTeamspeakClientSocket() {
        for (PacketKind kind : PacketKind.values()) statistics.put(kind, new PacketStatistics());
    }

    // --- settings ---

    public void setIdentity(LocalIdentity identity) { this.identity = identity; }
    public void setHWID(String hwid) { this.hwid = hwid; }
    public void addListener(TS3Listener listener) { listeners.add(listener); }
    public void removeListener(TS3Listener listener) { listeners.remove(listener); }
    public void setVoiceHandler(Consumer<PacketBody0Voice> handler) { this.voiceHandler = handler; }
    public void setWhisperHandler(Consumer<PacketBody1VoiceWhisper> handler) { this.whisperHandler = handler; }
    /** Receives exceptions thrown by listeners and handlers, and I/O errors. */
    public void setExceptionHandler(Consumer<Throwable> handler) { this.exceptionHandler = handler; }
    public void setMicrophone(Microphone microphone) { this.microphone = microphone; }

    /**
     * Sets a handshake option: {@code client.version_string}, {@code client.version_platform},
     * {@code client.version_sign}, {@code client.default_channel},
     * {@code client.default_channel_password} (already hashed).
     */
    public void setOption(String key, Object value) { options.put(key, value); }

    /** Before connecting this sets the name to connect with; after, it renames the client. */
    public void setNickname(String nickname) throws CommandException, IOException, InterruptedException {
        if (established) {
            executeCommand(new SingleCommand("clientupdate", ProtocolRole.CLIENT,
                    param("client_nickname", nickname))).complete();
        }
        this.nickname = nickname;
    }

    public int getClientId() { return clientId; }
    public String getServerName() { return serverName; }

    // --- connection ---

    /**
     * Connects and runs the {@code clientinit} handshake; an error reply is thrown as a
     * {@link CommandException}. {@code password} (plain, or null) is sent hashed.
     */
    public void connect(InetSocketAddress address, String password, long timeoutMs)
            throws IOException, CommandException, InterruptedException {
        // In this stub the connection is a single TCP socket carrying plain, unencrypted text
        // lines. The library instead speaks the server's UDP voice protocol, with a cryptographic
        // handshake before any command is exchanged.
        socket = new Socket();
        try {
            socket.connect(address, (int) timeoutMs);
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            daemon(() -> read(in), "ts3j-reader").start();

            SingleCommand init = new SingleCommand("clientinit", ProtocolRole.CLIENT,
                    param("client_nickname", nickname),
                    param("client_version", option("client.version_string", DEFAULT_VERSION)),
                    param("client_platform", option("client.version_platform", System.getProperty("os.name"))),
                    param("client_version_sign", option("client.version_sign", "")),
                    param("client_hwid", hwid),
                    param("client_uid", identity.getUid().toBase64()),
                    param("client_key_offset", Long.toString(identity.getKeyOffset())));
            if (options.containsKey("client.default_channel")) {
                init.add(param("client_default_channel", option("client.default_channel", "")));
            }
            if (options.containsKey("client.default_channel_password")) {
                init.add(param("client_default_channel_password", option("client.default_channel_password", "")));
            }
            if (password != null) {
                init.add(param("client_server_password", Ts3Crypt.hashPassword(password)));
            }
            Map<String, String> reply = await(send(init.toString()), timeoutMs).get(0).toMap();
            serverName = reply.get("virtualserver_name");
            clientId = Integer.parseInt(reply.get("aclid"));
        } catch (IOException | CommandException | InterruptedException | RuntimeException e) {
            closing = true;
            socket.close();
            throw e;
        }
        established = true;
        timer.scheduleAtFixedRate(this::keepalive, 0, 1000, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(this::sendVoice, 20, 20, TimeUnit.MILLISECONDS);
    }

    /** Leaves the server with {@code reason} and closes the connection. */
    public void disconnect(String reason) throws IOException, CommandException, InterruptedException {
        closing = true;
        try {
            SingleCommand cmd = new SingleCommand("clientdisconnect", ProtocolRole.CLIENT);
            if (reason != null) cmd.add(param("reasonmsg", reason));
            await(send(cmd.toString()), DISCONNECT_TIMEOUT_MS);
        } finally {
            close();
        }
    }

    /** Closes the connection on purpose: no DisconnectedEvent is raised for it. */
    public void close() throws IOException {
        closing = true;
        try {
            if (socket != null) socket.close();
        } finally {
            ended();
        }
    }

    // --- commands ---

    public CommandFuture executeCommand(SingleCommand command) throws IOException {
        return new CommandFuture(send(command.toString()));
    }

    public CommandFuture executeCommand(MultiCommand command) throws IOException {
        return new CommandFuture(send(command.toString()));
    }

    public void subscribeAll() throws CommandException, IOException, InterruptedException {
        execute(new SingleCommand("channelsubscribeall", ProtocolRole.CLIENT));
    }

    public List<Channel> listChannels() throws CommandException, IOException, InterruptedException {
        List<Channel> channels = new ArrayList<>();
        for (SingleCommand row : execute(new SingleCommand("channellist", ProtocolRole.CLIENT))) {
            channels.add(new Channel(row.toMap()));
        }
        return channels;
    }

    public List<Client> listClients() throws CommandException, IOException, InterruptedException {
        List<Client> clients = new ArrayList<>();
        for (SingleCommand row : execute(new SingleCommand("clientlist", ProtocolRole.CLIENT))) {
            clients.add(new Client(row.toMap()));
        }
        return clients;
    }

    public Channel getChannelInfo(int channelId) throws CommandException, IOException, InterruptedException {
        return new Channel(execute(new SingleCommand("channelinfo", ProtocolRole.CLIENT,
                param("cid", Integer.toString(channelId)))).get(0).toMap());
    }

    public Client getClientInfo(int clientId) throws CommandException, IOException, InterruptedException {
        return new Client(execute(new SingleCommand("clientinfo", ProtocolRole.CLIENT,
                param("clid", Integer.toString(clientId)))).get(0).toMap());
    }

    /** Moves this client into a channel; {@code password} (plain, or null) is sent hashed. */
    public void joinChannel(int channelId, String password) throws CommandException, IOException, InterruptedException {
        clientMove(clientId, channelId, password);
    }

    /** Moves a client into a channel; {@code password} (plain, or null) is sent hashed. */
    public void clientMove(int clientId, int channelId, String password)
            throws CommandException, IOException, InterruptedException {
        SingleCommand cmd = new SingleCommand("clientmove", ProtocolRole.CLIENT,
                param("clid", Integer.toString(clientId)),
                param("cid", Integer.toString(channelId)));
        if (password != null) cmd.add(param("cpw", Ts3Crypt.hashPassword(password)));
        execute(cmd);
    }

    /** Bans a client; a null {@code seconds} is permanent, a null {@code reason} gives none. */
    public void banClient(int clientId, Integer seconds, String reason)
            throws CommandException, IOException, InterruptedException {
        SingleCommand cmd = new SingleCommand("banclient", ProtocolRole.CLIENT,
                param("clid", Integer.toString(clientId)));
        if (seconds != null) cmd.add(param("time", Integer.toString(seconds)));
        if (reason != null) cmd.add(param("banreason", reason));
        execute(cmd);
    }

    public void clientPoke(int clientId, String message) throws CommandException, IOException, InterruptedException {
        execute(new SingleCommand("clientpoke", ProtocolRole.CLIENT,
                param("clid", Integer.toString(clientId)), param("msg", message)));
    }

    public void sendPrivateMessage(int clientId, String text) throws CommandException, IOException, InterruptedException {
        sendTextMessage(1, clientId, text);
    }

    public void sendChannelMessage(int channelId, String text) throws CommandException, IOException, InterruptedException {
        sendTextMessage(2, channelId, text);
    }

    public void sendServerMessage(String text) throws CommandException, IOException, InterruptedException {
        sendTextMessage(3, 0, text);
    }

    /** Sends {@code clientedit} with the given fields for a client. */
    public void editClient(int clientId, Map<String, String> fields)
            throws CommandException, IOException, InterruptedException {
        SingleCommand cmd = new SingleCommand("clientedit", ProtocolRole.CLIENT,
                param("clid", Integer.toString(clientId)));
        for (Map.Entry<String, String> e : fields.entrySet()) cmd.add(param(e.getKey(), e.getValue()));
        execute(cmd);
    }

    // --- measurements ---

    /** Mean keep-alive round trip and its standard deviation, in seconds; 0 before the first. */
    public Pair<Double, Double> getPing() {
        synchronized (pings) {
            if (pings.isEmpty()) return new Pair<>(0.0, 0.0);
            double mean = pings.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            double variance = pings.stream().mapToDouble(p -> (p - mean) * (p - mean)).average().orElse(0);
            return new Pair<>(mean, Math.sqrt(variance));
        }
    }

    public PacketStatistics getStatistics(PacketKind kind) {
        return statistics.get(kind);
    }

    // --- sending ---

    private void sendTextMessage(int targetMode, int target, String text)
            throws CommandException, IOException, InterruptedException {
        execute(new SingleCommand("sendtextmessage", ProtocolRole.CLIENT,
                param("targetmode", Integer.toString(targetMode)),
                param("target", Integer.toString(target)),
                param("msg", text)));
    }

    private List<SingleCommand> execute(SingleCommand command) throws CommandException, IOException, InterruptedException {
        List<SingleCommand> rows = new ArrayList<>();
        executeCommand(command).get().forEach(rows::add);
        return rows;
    }

    /** Writes a command line and queues its reply; the queue order is the sending order. */
    private CompletableFuture<List<SingleCommand>> send(String line) throws IOException {
        Pending p = new Pending();
        synchronized (writeLock) {
            if (ended) throw new IOException("Not connected");
            pending.addLast(p);
            try {
                write(line, PacketKind.COMMAND);
            } catch (IOException e) {
                pending.remove(p);
                throw e;
            }
        }
        // The connection may have ended after the check above, and its draining missed this one.
        if (ended) p.reply.completeExceptionally(new IOException("Disconnected"));
        return p.reply;
    }

    private void write(String line, PacketKind kind) throws IOException {
        synchronized (writeLock) {
            out.write(line);
            out.write('\n');
            out.flush();
        }
        statistics.get(kind).addSent(line.getBytes(StandardCharsets.UTF_8).length + 1);
    }

    /** Timer task: a keep-alive line, whose echo gives a ping sample. */
    private void keepalive() {
        int id = keepaliveId.incrementAndGet();
        keepalives.put(id, System.nanoTime());
        try {
            write("keepalive id=" + id, PacketKind.KEEPALIVE);
        } catch (Exception e) {
            if (!closing) report(e);
        }
    }

    /**
     * Timer task, every 20 ms: sends the microphone's next frame while it is ready, and one empty
     * frame (the end-of-speech marker) once it stops being ready after sending.
     */
    private void sendVoice() {
        Microphone mic = microphone;
        if (mic == null) return;
        try {
            if (mic.isReady()) {
                byte[] frame = mic.provide();
                if (frame.length == 0) return;
                speechCodec = mic.getCodec();
                writeVoice(speechCodec, frame);
                speaking = true;
            } else if (speaking) {
                speaking = false;
                writeVoice(speechCodec, new byte[0]);
            }
        } catch (Exception e) {
            if (!closing) report(e);
        }
    }

    private void writeVoice(CodecType codec, byte[] frame) throws IOException {
        write(new SingleCommand("voice", ProtocolRole.CLIENT,
                param("codec", codec.name()),
                param("data", Base64.getEncoder().encodeToString(frame))).toString(), PacketKind.SPEECH);
    }

    // --- receiving ---

    private void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    receive(line);
                } catch (RuntimeException e) {
                    report(e);
                }
            }
        } catch (IOException e) {
            if (!closing) report(e);
        } finally {
            ended();
        }
    }

    private void receive(String line) {
        int bytes = line.getBytes(StandardCharsets.UTF_8).length + 1;
        int space = line.indexOf(' ');
        String first = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        if (first.equals("voice")) {
            statistics.get(PacketKind.SPEECH).addReceived(bytes);
            receiveVoice(parseRows(rest).get(0));
        } else if (first.equals("keepalive")) {
            statistics.get(PacketKind.KEEPALIVE).addReceived(bytes);
            receiveKeepalive(parseRows(rest).get(0));
        } else if (first.startsWith("notify")) {
            statistics.get(PacketKind.COMMAND).addReceived(bytes);
            for (Map<String, String> row : parseRows(rest)) dispatch(first, row);
        } else if (first.equals("error")) {
            statistics.get(PacketKind.COMMAND).addReceived(bytes);
            Map<String, String> error = parseRows(rest).get(0);
            Pending p = pending.pollFirst();
            int id = Integer.parseInt(error.get("id"));
            if (id == 0) p.reply.complete(p.rows);
            else p.reply.completeExceptionally(new CommandException(error.get("msg"), id));
        } else {
            statistics.get(PacketKind.COMMAND).addReceived(bytes);
            Pending p = pending.peekFirst();
            for (Map<String, String> row : parseRows(line)) {
                SingleCommand command = new SingleCommand("", ProtocolRole.SERVER);
                row.forEach((k, v) -> command.add(param(k, v)));
                p.rows.add(command);
            }
        }
    }

    private void receiveVoice(Map<String, String> row) {
        Consumer<PacketBody0Voice> handler = voiceHandler;
        if (handler == null) return;
        try {
            handler.accept(new PacketBody0Voice(Integer.parseInt(row.get("clid")),
                    CodecType.valueOf(row.get("codec")), Base64.getDecoder().decode(row.get("data"))));
        } catch (RuntimeException e) {
            report(e);
        }
    }

    private void receiveKeepalive(Map<String, String> row) {
        Long sent = keepalives.remove(Integer.parseInt(row.get("id")));
        if (sent == null) return;
        synchronized (pings) {
            pings.addLast((System.nanoTime() - sent) / 1e9);
            if (pings.size() > PING_SAMPLES) pings.removeFirst();
        }
    }

    /** Hands one notify row to every listener, on the event thread. */
    private void dispatch(String name, Map<String, String> row) {
        if (name.equals("notifyclientleftview") && row.get("clid").equals(Integer.toString(clientId))) {
            String reason = row.get("reasonmsg");
            leaveReason = reason == null || reason.isEmpty() ? "Removed from the server" : reason;
        }
        BaseEvent event = switch (name) {
            case "notifycliententerview" -> new ClientJoinEvent(row);
            case "notifyclientleftview" -> new ClientLeaveEvent(row);
            case "notifyclientmoved" -> new ClientMovedEvent(row);
            case "notifyclientupdated" -> new ClientUpdatedEvent(row);
            case "notifychannelcreated" -> new ChannelCreateEvent(row);
            case "notifychanneldeleted" -> new ChannelDeletedEvent(row);
            case "notifychanneledited" -> new ChannelEditedEvent(row);
            case "notifychannelmoved" -> new ChannelMovedEvent(row);
            case "notifychannelsubscribed" -> new ChannelSubscribedEvent(row);
            case "notifychannelunsubscribed" -> new ChannelUnsubscribedEvent(row);
            case "notifyserveredited" -> new ServerEditedEvent(row);
            case "notifyservergroupclientadded" -> new ServerGroupClientAddedEvent(row);
            case "notifyservergroupclientdeleted" -> new ServerGroupClientDeletedEvent(row);
            case "notifyclientchannelgroupchanged" -> new ClientChannelGroupChangedEvent(row);
            case "notifychannellist" -> new ChannelListEvent(row);
            case "notifyservergrouplist" -> new ServerGroupListEvent(row);
            case "notifychannelgrouplist" -> new ChannelGroupListEvent(row);
            case "notifytextmessage" -> new TextMessageEvent(row);
            case "notifyclientpoke" -> new ClientPokeEvent(row);
            default -> new UnknownTeamspeakEvent(name, row);
        };
        fire(event);
    }

    private void fire(BaseEvent event) {
        try {
            events.execute(() -> {
                for (TS3Listener listener : listeners) {
                    try {
                        call(listener, event);
                    } catch (Throwable t) {
                        report(t);
                    }
                }
            });
        } catch (RuntimeException e) {
            report(e);
        }
    }

    private static void call(TS3Listener l, BaseEvent event) {
        switch (event) {
            case ClientJoinEvent e -> l.onClientJoin(e);
            case ClientLeaveEvent e -> l.onClientLeave(e);
            case ClientMovedEvent e -> l.onClientMoved(e);
            case ClientUpdatedEvent e -> l.onClientChanged(e);
            case ChannelCreateEvent e -> l.onChannelCreate(e);
            case ChannelDeletedEvent e -> l.onChannelDeleted(e);
            case ChannelEditedEvent e -> l.onChannelEdit(e);
            case ChannelMovedEvent e -> l.onChannelMoved(e);
            case ChannelSubscribedEvent e -> l.onChannelSubscribed(e);
            case ChannelUnsubscribedEvent e -> l.onChannelUnsubscribed(e);
            case ServerEditedEvent e -> l.onServerEdit(e);
            case ServerGroupClientAddedEvent e -> l.onServerGroupClientAdded(e);
            case ServerGroupClientDeletedEvent e -> l.onServerGroupClientDeleted(e);
            case ClientChannelGroupChangedEvent e -> l.onClientChannelGroupChanged(e);
            case ChannelListEvent e -> l.onChannelList(e);
            case ServerGroupListEvent e -> l.onServerGroupList(e);
            case ChannelGroupListEvent e -> l.onChannelGroupList(e);
            case TextMessageEvent e -> l.onTextMessage(e);
            case ClientPokeEvent e -> l.onClientPoke(e);
            case DisconnectedEvent e -> l.onDisconnected(e);
            case UnknownTeamspeakEvent e -> l.onUnknownEvent(e);
            default -> throw new IllegalStateException("No listener method for " + event);
        }
    }

    /**
     * The connection is over (read end, or closed): fails the unanswered commands, stops the
     * timer, and raises the DisconnectedEvent once if the handshake had succeeded and the end
     * was not our own doing.
     */
    private void ended() {
        synchronized (pending) {
            if (ended) return;
            ended = true;
        }
        for (Pending p; (p = pending.pollFirst()) != null; ) {
            p.reply.completeExceptionally(new IOException("Disconnected"));
        }
        timer.shutdownNow();
        if (established && !closing) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("reasonmsg", leaveReason != null ? leaveReason : "Connection lost");
            fire(new DisconnectedEvent(row));
        }
        events.shutdown();
    }

    private void report(Throwable t) {
        Consumer<Throwable> handler = exceptionHandler;
        if (handler != null) handler.accept(t);
    }

    // --- helpers ---

    private String option(String key, String fallback) {
        Object value = options.get(key);
        return value != null ? value.toString() : fallback;
    }

    private static CommandSingleParameter param(String name, String value) {
        return new CommandSingleParameter(name, value);
    }

    /** Waits at most {@code timeoutMs} for a reply; an error reply is thrown as itself. */
    private static List<SingleCommand> await(CompletableFuture<List<SingleCommand>> reply, long timeoutMs)
            throws CommandException, IOException, InterruptedException {
        try {
            return reply.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IOException("Timed out waiting for the server");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof CommandException ce) throw ce;
            if (e.getCause() instanceof IOException io) throw io;
            throw new IOException(e.getCause());
        }
    }

    /** Splits a line into rows at {@code |} and each row into unescaped keys and values. */
    private static List<Map<String, String>> parseRows(String text) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String row : text.split("\\|", -1)) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String token : row.split(" ")) {
                if (token.isEmpty()) continue;
                int eq = token.indexOf('=');
                if (eq < 0) map.put(unescape(token), "");
                else map.put(unescape(token.substring(0, eq)), unescape(token.substring(eq + 1)));
            }
            rows.add(map);
        }
        return rows;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            sb.append(switch (n) {
                case 's' -> ' ';
                case 'p' -> '|';
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                default -> n; // backslash and slash stand for themselves
            });
        }
        return sb.toString();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** A sent command waiting for its error line; data lines before it collect in rows. */
    private static final class Pending {
        final CompletableFuture<List<SingleCommand>> reply = new CompletableFuture<>();
        final List<SingleCommand> rows = new ArrayList<>();
    }
}
