/* Stand-in voice server for trying the client; not a real voice server. */
package standin.server;

import static standin.server.Query.line;
import static standin.server.Query.row;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A plain stand-in voice server for trying the client over the project's line protocol. It keeps
 * only enough state to answer the client: server name and password, channels, groups, connected
 * clients, bans. Every command runs under this object's lock; a console on stdin runs as invoker 0.
 *
 * <p>Start: {@code java -cp stubs/ts3j/target/ts3j-1.0-stub.jar standin.server.StandInServer
 * [--port 9987] [--file-port 30033] [--data target/standin-data] [--seed stubs/ts3j/seed.txt]}.
 */
public final class StandInServer {
    private static final List<String> MINIMAL_SEED = List.of("server name=Stand-in\\sServer",
            "servergroup id=1 name=Normal default", "channelgroup id=1 name=Guest default", "channel name=Lobby default");
    private static final List<String> EDITABLE = List.of("client_nickname", "client_away", "client_away_message",
            "client_input_muted", "client_output_muted", "client_is_channel_commander", "client_description");

    /** A command refused with an error reply. */
    static final class Failure extends RuntimeException {
        final int id;

        Failure(int id, String msg) {
            super(msg, null, false, false);
            this.id = id;
        }
    }

    /** A channel; its order among its siblings is its place in {@link #channels}. */
    private static final class Channel {
        int id, parent, maxClients = -1;
        long icon;
        String name, topic = "", description = "", password;
    }

    private record Group(int id, String name, long icon, int sort) { }

    private record Ban(String uid, String reason, long until) { }

    private final ServerSocket listener;
    private final FileStore files;
    private final Map<Integer, Group> serverGroups = new LinkedHashMap<>(), channelGroups = new LinkedHashMap<>();
    private final List<Channel> channels = new ArrayList<>();
    private final Map<Integer, Session> clients = new LinkedHashMap<>();
    private final List<Ban> bans = new ArrayList<>();
    /** Actions that run after the ok of the command being handled. */
    private final List<Runnable> afterOk = new ArrayList<>();
    private String name, welcome, password;
    private int defaultServerGroup, defaultChannelGroup, defaultChannel;
    private int nextChannel = 1, nextClient = 1, nextBan = 1;

    private StandInServer(int port, int filePort, File dataDir, File seed) throws IOException {
        load(seed == null ? MINIMAL_SEED : Files.readAllLines(seed.toPath()));
        files = new FileStore(dataDir, filePort);
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "standin-listener").start();
    }

    private void accept() {
        try {
            while (true) new Session(this, listener.accept());
        } catch (IOException closed) {
            // the server stopped
        }
    }

    /** Starts a server (port 0 = a free port) and returns once it listens. */
    public static StandInServer start(int port, int filePort, File dataDir, File seedOrNull) throws IOException {
        return new StandInServer(port, filePort, dataDir, seedOrNull);
    }

    public int port() {
        return listener.getLocalPort();
    }

    public int filePort() {
        return files.port();
    }

    /** Stops listening and drops all clients. */
    public synchronized void close() {
        try {
            listener.close();
            files.close();
        } catch (IOException ignored) {
            // already closed
        }
        clients.values().forEach(Session::closeNow);
        clients.clear();
    }

    public static void main(String[] args) throws IOException {
        int port = 9987, filePort = 30033;
        File data = new File("target/standin-data"), seed = new File("stubs/ts3j/seed.txt");
        boolean seedGiven = false;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--file-port" -> filePort = Integer.parseInt(args[i + 1]);
                case "--data" -> data = new File(args[i + 1]);
                case "--seed" -> { seed = new File(args[i + 1]); seedGiven = true; }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer server = start(port, filePort, data, seedGiven || seed.isFile() ? seed : null);
        System.out.println("listening on " + server.port() + " file port " + server.filePort());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String out = server.console(line);
            if (!out.isEmpty()) System.out.println(out);
            if (line.strip().equals("quit")) return;
        }
    }

    // --- seed ---

    /** Reads seed lines {@code kind key=value ...}; see the seed file's header. */
    private void load(List<String> lines) {
        Map<String, Integer> channelIds = new HashMap<>();
        for (String text : lines) {
            if (text.isBlank() || text.startsWith("#")) continue;
            Query q = Query.parse(text.strip());
            Map<String, String> p = q.rows().get(0);
            switch (q.name()) {
                case "server" -> {
                    name = p.get("name");
                    welcome = p.getOrDefault("welcome", "");
                    password = p.get("password");
                }
                case "servergroup", "channelgroup" -> {
                    Group g = new Group(Integer.parseInt(p.get("id")), p.get("name"),
                            Long.parseLong(p.getOrDefault("icon", "0")), Integer.parseInt(p.getOrDefault("sort", "0")));
                    boolean server = q.name().equals("servergroup");
                    (server ? serverGroups : channelGroups).put(g.id(), g);
                    if (server && (p.containsKey("default") || defaultServerGroup == 0)) defaultServerGroup = g.id();
                    if (!server && (p.containsKey("default") || defaultChannelGroup == 0)) defaultChannelGroup = g.id();
                }
                case "channel" -> {
                    Channel c = new Channel();
                    c.id = nextChannel++;
                    c.name = p.get("name");
                    c.parent = p.containsKey("parent") ? channelIds.get(p.get("parent")) : 0;
                    c.topic = p.getOrDefault("topic", "");
                    c.description = p.getOrDefault("description", "");
                    c.password = p.get("password");
                    c.maxClients = Integer.parseInt(p.getOrDefault("maxclients", "-1"));
                    c.icon = Long.parseLong(p.getOrDefault("icon", "0"));
                    channels.add(c);
                    channelIds.put(c.name, c.id);
                    if (p.containsKey("default") || defaultChannel == 0) defaultChannel = c.id;
                }
                default -> throw new IllegalArgumentException("unknown seed line: " + text);
            }
        }
    }

    // --- client commands ---

    /** Runs one line from a client: voice is relayed, anything else is answered as a command. */
    synchronized void handle(Session s, String text) {
        Query q = Query.parse(text);
        if (s.id == 0 && q.name().equals("voice")) return;
        s.lastActive = System.currentTimeMillis();
        if (q.name().equals("voice")) {
            Map<String, String> p = q.rows().get(0);
            String voice = line("voice", row("clid", s.id, "codec", p.get("codec"), "data", p.getOrDefault("data", "")));
            for (Session c : clients.values()) if (c != s && c.channel == s.channel) c.send(voice);
            return;
        }
        afterOk.clear();
        try {
            if (s.id == 0 && !q.name().equals("clientinit")) throw fail(2568, "insufficient client permissions");
            List<Map<String, String>> rows = command(s, q.name(), q.rows());
            if (!rows.isEmpty()) s.send(Query.format(null, rows));
            s.send("error id=0 msg=ok");
            afterOk.forEach(Runnable::run);
        } catch (Failure f) {
            s.send("error id=" + f.id + " msg=" + Query.escape(f.getMessage()));
        } catch (IOException e) {
            s.send("error id=2048 msg=" + Query.escape("invalid file path"));
        } catch (RuntimeException e) {
            s.send("error id=1540 msg=" + Query.escape("invalid parameter"));
        }
    }

    /** A connection ended: if it was still on the server, the others see it leave. */
    synchronized void dropped(Session s) {
        if (clients.remove(s.id) == null) return;
        sendAll(line("notifyclientleftview", row("cfid", s.channel, "ctid", 0, "reasonid", 3,
                "reasonmsg", "connection lost", "clid", s.id)));
    }

    private List<Map<String, String>> command(Session s, String cmd, List<Map<String, String>> rows) throws IOException {
        Map<String, String> p = rows.get(0);
        long now = System.currentTimeMillis();
        switch (cmd) {
            case "clientinit" -> {
                return init(s, p);
            }
            case "channelsubscribeall" -> subscribe(s, channels.stream().map(c -> row("cid", c.id)).toList(), true);
            case "channelsubscribe" -> subscribe(s, rows, true);
            case "channelunsubscribe" -> subscribe(s, rows, false);
            case "channellist" -> {
                return tree().stream().map(this::channelRow).toList();
            }
            case "clientlist" -> {
                return clients.values().stream().map(c -> with(row("clid", c.id, "cid", c.channel), clientFields(c))).toList();
            }
            case "channelinfo" -> {
                Channel c = channel(num(p, "cid"));
                return List.of(with(channelRow(c), row("channel_description", c.description)));
            }
            case "clientinfo" -> {
                Session c = client(num(p, "clid"));
                return List.of(row("cid", c.channel, "client_nickname", c.nickname, "client_version", c.version,
                        "client_platform", c.platform, "client_unique_identifier", c.uid, "client_idle_time", now - c.lastActive,
                        "client_description", c.description, "client_servergroups", groups(c),
                        "client_channel_group_id", c.channelGroup, "client_away", c.away, "client_away_message", c.awayMessage,
                        "client_input_muted", c.inputMuted, "client_output_muted", c.outputMuted, "connection_client_ip", c.ip,
                        "connection_connected_time", now - c.connectedAt, "client_type", 0));
            }
            case "clientmove" -> {
                Session c = client(num(p, "clid"));
                Channel target = channel(num(p, "cid"));
                if (c == s && target.password != null && !hash(target.password).equals(p.get("cpw"))) {
                    throw fail(781, "invalid channel password");
                }
                c.channel = target.id;
                sendAll(line("notifyclientmoved", by(s, "ctid", target.id, "reasonid", c == s ? 0 : 1, "clid", c.id)));
            }
            case "clientupdate" -> update(s, s, p);
            case "clientedit" -> update(s, client(num(p, "clid")), p);
            case "sendtextmessage" -> message(s, p);
            case "clientpoke" -> client(num(p, "clid")).send(line("notifyclientpoke", by(s, "msg", p.getOrDefault("msg", ""))));
            case "clientkick" -> {
                Session c = client(num(p, "clid"));
                String reason = p.getOrDefault("reasonmsg", "");
                switch (num(p, "reasonid")) {
                    case 4 -> {
                        c.channel = defaultChannel;
                        sendAll(line("notifyclientmoved", by(s, "ctid", defaultChannel, "reasonid", 4, "clid", c.id, "reasonmsg", reason)));
                    }
                    case 5 -> remove(c, by(s, "cfid", c.channel, "ctid", 0, "reasonid", 5, "reasonmsg", reason, "clid", c.id));
                    default -> throw fail(1540, "invalid parameter");
                }
            }
            case "banclient" -> {
                Session c = client(num(p, "clid"));
                String reason = p.getOrDefault("banreason", "");
                long seconds = p.containsKey("time") ? num(p, "time") : 0;
                bans.add(new Ban(c.uid, reason, seconds > 0 ? now + seconds * 1000 : 0));
                remove(c, by(s, "cfid", c.channel, "ctid", 0, "reasonid", 6, "reasonmsg", reason, "clid", c.id));
                return List.of(row("banid", nextBan++));
            }
            case "channelmove" -> {
                Channel c = channel(num(p, "cid"));
                int parent = num(p, "cpid"), pred = p.containsKey("order") ? num(p, "order") : 0;
                for (int a = parent; a != 0; a = channel(a).parent) if (a == c.id) throw fail(1540, "invalid parameter");
                if (pred != 0 && (pred == c.id || channel(pred).parent != parent)) throw fail(1540, "invalid parameter");
                place(c, parent, pred);
                sendAll(line("notifychannelmoved", by(s, "cid", c.id, "cpid", parent, "order", pred)));
            }
            case "getconnectioninfo" -> {
                Session c = client(num(p, "clid"));
                Map<String, String> info = row("clid", c.id, "connection_ping", String.format(Locale.ROOT, "%.3f", c.pingMs),
                        "connection_ping_deviation", 0, "connection_packetloss_total", 0,
                        "connection_connected_time", now - c.connectedAt, "connection_client_ip", c.ip);
                long[] sentTotal = new long[4], receivedTotal = new long[4];
                for (int k = 0; k < Session.KINDS.length; k++) {
                    long[] out = c.sent[k].snapshot(), in = c.received[k].snapshot();
                    traffic(info, Session.KINDS[k], out, in);
                    for (int i = 0; i < 4; i++) {
                        sentTotal[i] += out[i];
                        receivedTotal[i] += in[i];
                    }
                }
                traffic(info, "total", sentTotal, receivedTotal);
                afterOk.add(() -> s.send(line("notifyconnectioninfo", info)));
            }
            case "clientdisconnect" -> afterOk.add(() -> {
                clients.remove(s.id);
                sendAll(line("notifyclientleftview", row("cfid", s.channel, "ctid", 0, "reasonid", 8,
                        "reasonmsg", p.getOrDefault("reasonmsg", ""), "clid", s.id)));
                s.close();
            });
            case "ftgetfilelist", "ftcreatedir", "ftdeletefile", "ftrenamefile", "ftinitdownload", "ftinitupload" -> {
                int cid = num(p, "cid");
                Channel c = cid == 0 ? null : channel(cid);
                if (c != null && c.password != null && !c.password.equals(p.get("cpw"))) {
                    throw fail(781, "invalid channel password");
                }
                return files.command(s, cmd, p, afterOk);
            }
            default -> throw fail(256, "command not found");
        }
        return List.of();
    }

    /** Checks the ban list, server password, nickname and default channel, then admits the client. */
    private List<Map<String, String>> init(Session s, Map<String, String> p) {
        String uid = p.getOrDefault("client_uid", "");
        for (Ban b : bans) {
            if ((b.until() == 0 || b.until() > System.currentTimeMillis()) && b.uid().equals(uid)) {
                throw fail(3329, "you are banned" + (b.reason().isEmpty() ? "" : ": " + b.reason()));
            }
        }
        if (password != null && !hash(password).equals(p.get("client_server_password"))) {
            throw fail(520, "invalid server password");
        }
        String nickname = p.get("client_nickname");
        if (byNickname(nickname) != null) throw fail(513, "nickname is already in use");
        String ref = p.getOrDefault("client_default_channel", "");
        Channel target = ref.isEmpty() ? channel(defaultChannel) : resolve(ref);
        if (target.password != null && !hash(target.password).equals(p.get("client_default_channel_password"))) {
            throw fail(781, "invalid channel password");
        }
        s.id = nextClient++;
        s.nickname = nickname;
        s.version = p.getOrDefault("client_version", "");
        s.platform = p.getOrDefault("client_platform", "");
        s.uid = uid;
        s.channel = target.id;
        s.serverGroups.add(defaultServerGroup);
        s.channelGroup = defaultChannelGroup;
        clients.put(s.id, s);
        afterOk.add(() -> {
            s.send(Query.format("notifyservergrouplist", serverGroups.values().stream()
                    .map(g -> row("sgid", g.id(), "name", g.name(), "iconid", g.icon(), "sortid", g.sort())).toList()));
            s.send(Query.format("notifychannelgrouplist", channelGroups.values().stream()
                    .map(g -> row("cgid", g.id(), "name", g.name(), "iconid", g.icon(), "sortid", g.sort())).toList()));
            s.send(Query.format("notifychannellist", tree().stream().map(c -> row("cid", c.id, "cpid", c.parent,
                    "channel_name", c.name, "channel_order", order(c), "channel_topic", c.topic,
                    "channel_flag_password", c.password != null, "channel_flag_permanent", true,
                    "channel_maxclients", c.maxClients, "channel_icon_id", c.icon)).toList()));
            s.send(Query.format("notifycliententerview", clients.values().stream().map(c -> enterView(c, 0)).toList()));
            String enter = line("notifycliententerview", enterView(s, 2));
            for (Session c : clients.values()) if (c != s) c.send(enter);
        });
        return List.of(row("aclid", s.id, "virtualserver_name", name, "virtualserver_welcomemessage", welcome));
    }

    /** A channel path {@code Parent/Child} by names from the top, or {@code /id}. */
    private Channel resolve(String ref) {
        if (ref.startsWith("/")) {
            try {
                return channel(Integer.parseInt(ref.substring(1)));
            } catch (NumberFormatException e) {
                throw fail(768, "invalid channel id");
            }
        }
        Channel found = null;
        for (String part : ref.split("/")) {
            int parent = found == null ? 0 : found.id;
            found = channels.stream().filter(c -> c.parent == parent && c.name.equals(part)).findFirst()
                    .orElseThrow(() -> fail(768, "invalid channel id"));
        }
        return found;
    }

    private void subscribe(Session s, List<Map<String, String>> rows, boolean on) {
        List<Integer> ids = new ArrayList<>();
        for (Map<String, String> r : rows) ids.add(channel(num(r, "cid")).id);
        if (on) s.subscriptions.addAll(ids);
        else s.subscriptions.removeAll(ids);
        afterOk.add(() -> s.send(Query.format(on ? "notifychannelsubscribed" : "notifychannelunsubscribed",
                ids.stream().map(id -> row("cid", id)).toList())));
    }

    /** Applies the editable keys present in {@code p} to {@code c} and tells everyone. */
    private void update(Session s, Session c, Map<String, String> p) {
        Map<String, String> changed = new LinkedHashMap<>();
        for (String key : EDITABLE) if (p.containsKey(key)) changed.put(key, p.get(key));
        Session holder = changed.containsKey("client_nickname") ? byNickname(changed.get("client_nickname")) : null;
        if (holder != null && holder != c) throw fail(513, "nickname is already in use");
        changed.forEach((key, v) -> {
            switch (key) {
                case "client_nickname" -> c.nickname = v;
                case "client_away" -> c.away = v.equals("1");
                case "client_away_message" -> c.awayMessage = v;
                case "client_input_muted" -> c.inputMuted = v.equals("1");
                case "client_output_muted" -> c.outputMuted = v.equals("1");
                case "client_is_channel_commander" -> c.commander = v.equals("1");
                default -> c.description = v;
            }
        });
        if (!changed.isEmpty()) sendAll(line("notifyclientupdated", with(with(row("clid", c.id), changed), by(s))));
    }

    private void message(Session s, Map<String, String> p) {
        int mode = num(p, "targetmode");
        String text = line("notifytextmessage", by(s, "targetmode", mode, "msg", p.getOrDefault("msg", ""),
                "target", p.getOrDefault("target", "0")));
        switch (mode) {
            case 1 -> {
                Session target = client(num(p, "target"));
                target.send(text);
                if (target != s) s.send(text);
            }
            case 2 -> {
                Channel target = channel(num(p, "target"));
                for (Session c : clients.values()) if (c.channel == target.id) c.send(text);
            }
            case 3 -> sendAll(text);
            default -> throw fail(1540, "invalid parameter");
        }
    }

    /** Tells everyone (the client too) that {@code c} left, then ends its connection. */
    private void remove(Session c, Map<String, String> leftView) {
        sendAll(line("notifyclientleftview", leftView));
        clients.remove(c.id);
        c.close();
    }

    private static void traffic(Map<String, String> info, String kind, long[] sent, long[] received) {
        info.put("connection_packets_sent_" + kind, Long.toString(sent[0]));
        info.put("connection_packets_received_" + kind, Long.toString(received[0]));
        info.put("connection_bytes_sent_" + kind, Long.toString(sent[1]));
        info.put("connection_bytes_received_" + kind, Long.toString(received[1]));
        info.put("connection_bandwidth_sent_last_second_" + kind, Long.toString(sent[2]));
        info.put("connection_bandwidth_received_last_second_" + kind, Long.toString(received[2]));
        info.put("connection_bandwidth_sent_last_minute_" + kind, Long.toString(sent[3]));
        info.put("connection_bandwidth_received_last_minute_" + kind, Long.toString(received[3]));
    }

    // --- console ---

    /** Runs a console line as invoker 0 and returns what it prints: {@code ok} or an error line. */
    public synchronized String console(String text) {
        if (text.isBlank()) return "";
        Query q = Query.parse(text.strip());
        Map<String, String> p = q.rows().get(0);
        try {
            switch (q.name()) {
                case "channelcreate" -> {
                    String channelName = p.get("channel_name");
                    int parent = p.containsKey("cpid") ? num(p, "cpid") : 0;
                    if (channelName == null) throw fail(1540, "invalid parameter");
                    if (parent != 0) channel(parent);
                    int pred = p.containsKey("channel_order") ? num(p, "channel_order") : -1;
                    if (pred > 0 && channel(pred).parent != parent) throw fail(1540, "invalid parameter");
                    Channel c = new Channel();
                    c.id = nextChannel++;
                    c.name = channelName;
                    c.topic = p.getOrDefault("channel_topic", "");
                    c.password = p.getOrDefault("channel_password", "").isEmpty() ? null : p.get("channel_password");
                    c.parent = parent;
                    if (pred < 0) channels.add(c);
                    else place(c, parent, pred);
                    sendAll(line("notifychannelcreated", by(null, "cid", c.id, "cpid", c.parent, "channel_name", c.name,
                            "channel_order", order(c), "channel_topic", c.topic, "channel_flag_password", c.password != null,
                            "channel_icon_id", c.icon)));
                }
                case "channeledit" -> {
                    Channel c = channel(num(p, "cid"));
                    Map<String, String> changed = row("cid", c.id);
                    p.forEach((key, v) -> {
                        switch (key) {
                            case "channel_name" -> c.name = v;
                            case "channel_topic" -> c.topic = v;
                            case "channel_description" -> c.description = v;
                            case "channel_icon_id" -> c.icon = Long.parseLong(v);
                            case "channel_password" -> c.password = v.isEmpty() ? null : v;
                            default -> { return; }
                        }
                        if (key.equals("channel_password")) changed.put("channel_flag_password", c.password != null ? "1" : "0");
                        else changed.put(key, v);
                    });
                    sendAll(line("notifychanneledited", with(with(changed, row("reasonid", 10)), by(null))));
                }
                case "channeldelete" -> {
                    Channel c = channel(num(p, "cid"));
                    List<Channel> gone = new ArrayList<>(List.of(c));
                    children(c.id, gone);
                    if (gone.stream().anyMatch(g -> g.id == defaultChannel)) throw fail(1540, "invalid parameter");
                    for (Session cl : clients.values()) {
                        if (gone.stream().anyMatch(g -> g.id == cl.channel)) {
                            cl.channel = defaultChannel;
                            sendAll(line("notifyclientmoved", by(null, "ctid", defaultChannel, "reasonid", 1, "clid", cl.id)));
                        }
                    }
                    channels.removeAll(gone);
                    Collections.reverse(gone);
                    sendAll(Query.format("notifychanneldeleted", gone.stream().map(g -> by(null, "cid", g.id)).toList()));
                }
                case "serveredit" -> {
                    if (!p.containsKey("virtualserver_name")) throw fail(1540, "invalid parameter");
                    name = p.get("virtualserver_name");
                    sendAll(line("notifyserveredited", by(null, "virtualserver_name", name)));
                }
                case "servergroupaddclient", "servergroupdelclient" -> {
                    Group g = serverGroups.get(num(p, "sgid"));
                    Session c = client(num(p, "clid"));
                    if (g == null) throw fail(1540, "invalid parameter");
                    boolean add = q.name().equals("servergroupaddclient");
                    c.serverGroups.remove(Integer.valueOf(g.id()));
                    if (add) c.serverGroups.add(g.id());
                    sendAll(line(add ? "notifyservergroupclientadded" : "notifyservergroupclientdeleted",
                            by(null, "sgid", g.id(), "clid", c.id, "name", g.name())));
                }
                case "setclientchannelgroup" -> {
                    Group g = channelGroups.get(num(p, "cgid"));
                    Channel ch = channel(num(p, "cid"));
                    Session c = client(num(p, "clid"));
                    if (g == null) throw fail(1540, "invalid parameter");
                    c.channelGroup = g.id();
                    sendAll(line("notifyclientchannelgroupchanged", by(null, "cgid", g.id(), "cid", ch.id, "clid", c.id)));
                }
                case "servergroupadd" -> {
                    if (!p.containsKey("name")) throw fail(1540, "invalid parameter");
                    int id = serverGroups.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                    Group g = new Group(id, p.get("name"), Long.parseLong(p.getOrDefault("iconid", "0")), 0);
                    serverGroups.put(id, g);
                    sendAll(line("notifyservergrouplist", row("sgid", id, "name", g.name(), "iconid", g.icon(), "sortid", 0)));
                }
                case "list" -> {
                    return list() + "ok";
                }
                case "quit" -> close();
                default -> throw fail(256, "command not found");
            }
            return "ok";
        } catch (Failure f) {
            return "error id=" + f.id + " msg=" + Query.escape(f.getMessage());
        } catch (RuntimeException e) {
            return "error id=1540 msg=" + Query.escape("invalid parameter");
        }
    }

    private String list() {
        StringBuilder out = new StringBuilder();
        for (Channel c : tree()) {
            int depth = 0;
            for (int a = c.parent; a != 0; a = channel(a).parent) depth++;
            out.append("  ".repeat(depth)).append("channel ").append(c.id).append(' ').append(c.name)
                    .append(c.password != null ? " [password]" : "").append(c.id == defaultChannel ? " [default]" : "").append('\n');
        }
        for (Session c : clients.values()) {
            out.append("client ").append(c.id).append(' ').append(c.nickname).append(" in channel ").append(c.channel)
                    .append(" groups ").append(groups(c)).append(" uid ").append(c.uid).append('\n');
        }
        return out.toString();
    }

    // --- helpers ---

    static Failure fail(int id, String msg) {
        return new Failure(id, msg);
    }

    /** Base64 of SHA-1 of the password, as the client sends channel and server passwords. */
    static String hash(String password) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int num(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key));
    }

    private static Map<String, String> with(Map<String, String> row, Map<String, String> more) {
        row.putAll(more);
        return row;
    }

    /** A row followed by the invoker fields of {@code s}, or of the server (id 0) when null. */
    private static Map<String, String> by(Session s, Object... keysAndValues) {
        return with(row(keysAndValues), s == null ? row("invokerid", 0, "invokername", "Server", "invokeruid", "")
                : row("invokerid", s.id, "invokername", s.nickname, "invokeruid", s.uid));
    }

    private Channel channel(int id) {
        for (Channel c : channels) if (c.id == id) return c;
        throw fail(768, "invalid channel id");
    }

    private Session client(int id) {
        Session c = clients.get(id);
        if (c == null) throw fail(512, "invalid client id");
        return c;
    }

    private Session byNickname(String nickname) {
        for (Session c : clients.values()) if (c.nickname.equals(nickname)) return c;
        return null;
    }

    private void sendAll(String text) {
        for (Session c : clients.values()) c.send(text);
    }

    /** Channels depth first, siblings in order. */
    private List<Channel> tree() {
        List<Channel> out = new ArrayList<>();
        children(0, out);
        return out;
    }

    private void children(int parent, List<Channel> out) {
        for (Channel c : channels) {
            if (c.parent == parent) {
                out.add(c);
                children(c.id, out);
            }
        }
    }

    /** The id of the sibling just above {@code c}, 0 if it is the first. */
    private int order(Channel c) {
        int previous = 0;
        for (Channel o : channels) {
            if (o == c) break;
            if (o.parent == c.parent) previous = o.id;
        }
        return previous;
    }

    /** Puts {@code c} under {@code parent}, right after sibling {@code pred} (0 = first). */
    private void place(Channel c, int parent, int pred) {
        channels.remove(c);
        c.parent = parent;
        int at = channels.size();
        if (pred != 0) at = channels.indexOf(channel(pred)) + 1;
        else for (int i = channels.size() - 1; i >= 0; i--) if (channels.get(i).parent == parent) at = i;
        channels.add(at, c);
    }

    private Map<String, String> channelRow(Channel c) {
        return row("cid", c.id, "pid", c.parent, "channel_order", order(c), "channel_name", c.name, "channel_topic", c.topic,
                "channel_flag_password", c.password != null, "channel_flag_permanent", true,
                "channel_maxclients", c.maxClients, "channel_icon_id", c.icon,
                "total_clients", clients.values().stream().filter(cl -> cl.channel == c.id).count());
    }

    private Map<String, String> enterView(Session c, int reason) {
        return with(row("cfid", 0, "ctid", c.channel, "reasonid", reason, "clid", c.id), clientFields(c));
    }

    private static Map<String, String> clientFields(Session c) {
        return row("client_nickname", c.nickname, "client_type", 0, "client_talk_power", 0,
                "client_input_muted", c.inputMuted, "client_output_muted", c.outputMuted, "client_away", c.away,
                "client_away_message", c.awayMessage, "client_unique_identifier", c.uid,
                "client_servergroups", groups(c), "client_channel_group_id", c.channelGroup,
                "client_is_channel_commander", c.commander);
    }

    private static String groups(Session c) {
        return c.serverGroups.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
