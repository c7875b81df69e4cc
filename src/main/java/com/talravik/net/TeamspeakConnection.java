package com.talravik.net;

import com.github.manevolent.ts3j.api.Channel;
import com.github.manevolent.ts3j.api.Client;
import com.github.manevolent.ts3j.command.MultiCommand;
import com.github.manevolent.ts3j.command.SingleCommand;
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter;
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
import com.github.manevolent.ts3j.protocol.packet.statistics.PacketStatistics;
import com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket;
import com.github.manevolent.ts3j.util.Pair;
import com.github.manevolent.ts3j.util.Ts3Crypt;
import com.talravik.audio.AudioBackend;
import com.talravik.audio.VoiceInput;
import com.talravik.audio.VoiceOutput;
import com.talravik.config.Settings;
import com.talravik.net.filetransfer.FileTransfer;
import com.talravik.net.filetransfer.FileTransferManager;
import com.talravik.net.filetransfer.RemoteFile;
import com.talravik.sound.SoundEvent;
import com.talravik.sound.SoundNotifier;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The single {@link TS3Listener} for the whole application. It owns the
 * {@link ServerModel}, keeps it in sync via the event stream, and drives the
 * network on short-lived worker threads.
 */
public final class TeamspeakConnection implements TS3Listener {

    /** Maximum accepted size of an icon download. */
    private static final int MAX_ICON_BYTES = 1024 * 1024;

    private final Settings settings;
    private final AudioBackend audio;

    private final ServerModel model = new ServerModel();
    private final ConnectionListener ui;
    private final IconRepository icons;
    private final SoundNotifier sounds;

    private LocalTeamspeakClientSocket client;
    private VoiceInput microphone;
    private VoiceOutput playback;
    private LocalIdentity identity;
    private FileTransferManager fileTransfers;
    private volatile boolean connected;
    /**
     * This is -1 while no session is established, and safeCleanup restores it.
     */
    private volatile int selfClientId = -1;
    /**
     * This stays 0 until the first successful connect.
     */
    private volatile long connectedAtMs;

    private volatile String serverHost;
    private volatile int serverPort;

    /** Whether the user wants the microphone captured. Capture is only ever
     *  active while this is true; the default is off. */
    private volatile boolean microphoneActive;

    /** Whether incoming audio is fully muted. */
    private volatile boolean deafened;

    /** True while we deliberately tear the connection down, so the resulting
     *  disconnect isn't reported as a lost connection. */
    private volatile boolean leaving;

    /** True once the "disconnected" sound + callback have fired for this
     *  session, so the lost-connection and normal-disconnect paths can't both
     *  announce it. */
    private volatile boolean disconnectAnnounced = true;

    /** Nanotime of the last "talked while muted" sound, to rate-limit it. */
    private volatile long lastMutedTalkNanos;
    /**
     * 5 s, expressed in nanoseconds.
     */
    private static final long MUTED_TALK_COOLDOWN_NANOS = 5_000_000_000L;

    /** In-flight {@code getconnectioninfo} requests keyed by client id. */
    private final Map<Integer, PendingConnInfo> pendingConnInfo = new ConcurrentHashMap<>();

    // cliententerview/clientleftview/clientmoved reason ids
    private static final int REASON_SWITCHED = 0;
    private static final int REASON_MOVED = 1;
    private static final int REASON_TIMEOUT = 3;

    // clientleftview/clientmoved reason ids
    private static final int REASON_CHANNEL_KICK = 4;
    private static final int REASON_SERVER_KICK = 5;
    private static final int REASON_BAN = 6;

    public TeamspeakConnection(Settings settings, AudioBackend audio, ConnectionListener ui, SoundNotifier sounds) {
        this.settings = settings;
        this.audio = audio;
        this.ui = ui;
        this.sounds = sounds;
        // fetchIcon depends on the file-transfer manager that only exists while connected. Icon
        // fetches before a connection fail with IllegalStateException.
        this.icons = new IconRepository(this::fetchIcon, ui::onIconsUpdated);
    }

    // --- state accessors ---

    public ServerModel getModel() { return model; }
    public boolean isConnected() { return connected; }
    public int getSelfClientId() { return selfClientId; }
    public VoiceInput getMicrophone() { return microphone; }
    public VoiceOutput getPlayback() { return playback; }
    public LocalIdentity getIdentity() { return identity; }

    public String getServerHost() { return serverHost == null ? "" : serverHost; }
    public int getServerPort() { return serverPort; }

    /**
     * Enable or disable the microphone. Capture opens the input device only
     * when enabled; disabling stops it.
     */
    public synchronized void setMicrophoneActive(boolean active) {
        this.microphoneActive = active;
        applyMicrophoneState();
    }

    /** @return true iff the user has the microphone enabled. */
    public boolean isMicrophoneActive() { return microphoneActive; }

    /** Opens or closes the input device to match the desired microphone state. */
    private synchronized void applyMicrophoneState() {
        VoiceInput mic = microphone;
        // This is a no-op without a live session. doConnect calls it again once connected.
        if (mic == null || !connected) return;
        try {
            if (microphoneActive) {
                mic.start();
            } else {
                mic.stop();
            }
        } catch (Exception e) {
            ui.onError("Microphone unavailable: " + rootMessage(e));
        }
    }

    // --- connection lifecycle ---

    /**
     * Connect asynchronously. Progress and status are reported through the
     * {@link ConnectionListener}; this method returns immediately.
     */
    public void connect(String address, int port, String nickname, String password, LocalIdentity identity) {
        connect(address, port, nickname, password, identity, null, null);
    }

    /**
     * Connect asynchronously, optionally claiming a specific channel as the
     * default channel for this session (set before the connection is made, so
     * the server places the client there directly). {@code channel} may be a
     * channel name, a {@code /id} reference, or a numeric id; blank/null joins
     * the server's default channel.
     */
    public void connect(String address, int port, String nickname, String password, LocalIdentity identity,
            String channel, String channelPassword) {
        new Thread(() -> doConnect(address, port, nickname, password, identity, channel, channelPassword), "ts3j-connect").start();
    }

    private void doConnect(String address, int port, String nickname, String password, LocalIdentity identity,
            String channel, String channelPassword) {
        try {
            this.identity = identity;
            this.serverHost = address;
            this.serverPort = port;

            model.clear();

            playback = audio.createOutput(settings);
            playback.setMasterVolume(settings.outputVolume);
            playback.setTalkListener((clientId, talking) -> {
                ClientEntry entry = model.getClient(clientId);
                if (entry != null) entry.talking = talking;
                // "Someone starts/stops talking" plays for other people in our
                // own channel.
                if (entry != null && inOwnChannel(entry.channelId)) {
                    sound(talking ? SoundEvent.SPECIAL_MIC_CLICK_OTHER_ON : SoundEvent.SPECIAL_MIC_CLICK_OTHER_OFF,
                            clientVars(clientId, null));
                }
                ui.onTalkStateChanged(clientId, talking);
            });

            microphone = audio.createInput(settings);
            microphone.setTalkListener(talking -> {
                // Talk events before the client id is known are dropped. They would otherwise be
                // attributed to id -1.
                if (selfClientId >= 0) {
                    ClientEntry self = model.getClient(selfClientId);
                    if (self != null) self.talking = talking;
                    sound(talking ? SoundEvent.SPECIAL_MIC_CLICK_SELF_ON : SoundEvent.SPECIAL_MIC_CLICK_SELF_OFF);
                    ui.onTalkStateChanged(selfClientId, talking);
                }
            });
            microphone.setMutedTalkListener(this::onTalkingWhileMuted);

            client = new LocalTeamspeakClientSocket();
            client.setIdentity(identity);
            client.setNickname(nickname);
            // String.hashCode is deterministic, so the same nickname always yields the same HWID.
            // For example, "a" hashes to 97, which gives "ts3jswing-61". A negative hash prints as
            // eight unsigned hex digits.
            client.setHWID("ts3jswing-" + Integer.toHexString(nickname.hashCode()));
            client.addListener(this);
            // The bound method references capture the playback instance as it is now. That is why
            // playback must be created above. A later safeCleanup that nulls the field does not
            // change which object these handlers call.
            client.setVoiceHandler(playback::handleVoice);
            client.setWhisperHandler(playback::handleWhisper);
            // Rejected tasks are ignored; every other network error is reported.
            client.setExceptionHandler(t -> {
                // Rejected tasks occur while the socket's executor is shutting down and are not
                // user-facing errors.
                if (t instanceof RejectedExecutionException) return; // shutting down
                ui.onError("Network error: " + rootMessage(t));
            });

            applyClientVersion();
            applyDefaultChannel(channel, channelPassword);

            ui.onStatus("Connecting to " + address + ":" + port + "…");
            client.connect(new InetSocketAddress(address, port),
                    password != null && !password.isEmpty() ? password : null, 10_000);

            // The id is known only once connect returns. Until then the microphone talk listener
            // sees -1 and ignores talk events.
            selfClientId = client.getClientId();
            // The host is passed as a supplier, so the manager reads the current serverHost each
            // time it needs it.
            fileTransfers = new FileTransferManager(client, () -> serverHost);
            client.setMicrophone(microphone);

            // A fresh connection must be able to re-fetch icons that failed
            // before.
            icons.retryFailed();

            // connected turns true only after the handshake, so the cliententerview flood during
            // connect passes the announce* guards silently. The session flags are reset here, not
            // at teardown, so each new session starts clean.
            connected = true;
            connectedAtMs = System.currentTimeMillis();
            leaving = false;
            disconnectAnnounced = false;
            deafened = false;
            ui.onConnected();

            ui.onStatus("Retrieving channels…");
            syncAll();
            ui.onModelChanged();
            // Fallback join for a configured channel, in case the server doesn't
            // auto-place us at the default channel.
            joinDefaultChannelIfNeeded(channel, channelPassword);

            ui.onStatus("Connected to " + model.getServerName());
            sound(SoundEvent.CONNECTION_CONNECTED, serverVars());

            // Open the microphone only if the user asked for it.
            applyMicrophoneState();
        } catch (Exception e) {
            connected = false;
            ui.onError("Connection failed: " + rootMessage(e));
            // Cleanup runs before the disconnected callback, so listeners reacting to it already
            // see null audio and socket fields.
            safeCleanup();
            // Always follow a failure with disconnected so the UI drops any
            // optimistic "connecting" state, regardless of which stage threw.
            ui.onDisconnected("connection failed");
            ui.onStatus("Disconnected");
        }
    }

    /**
     * Applies the configured custom client version to the client socket before
     * connecting. Only the version string, platform and version sign options
     * are overridden, and only those that are set.
     */
    private void applyClientVersion() {
        if (!settings.customVersion) return;
        setIfPresent("client.version_string", settings.clientVersion);
        setIfPresent("client.version_platform", settings.clientPlatform);
        setIfPresent("client.version_sign", settings.clientVersionSign);
    }

    private void setIfPresent(String option, String value) {
        if (value != null && !value.isBlank()) {
            client.setOption(option, value.trim());
        }
    }

    /**
     * Hands a configured default channel to the client options before
     * connecting, so the server places the client in it during the handshake.
     * The path goes in verbatim and the socket is trusted to resolve it.
     */
    private void applyDefaultChannel(String channel, String channelPassword) {
        String ref = normaliseChannelRef(channel);
        if (ref == null) return;

        client.setOption("client.default_channel", ref);
        if (channelPassword != null && !channelPassword.isEmpty()) {
            // The channel password is sent hashed, not raw.
            client.setOption("client.default_channel_password",
                    Ts3Crypt.hashPassword(channelPassword));
        }
    }

    /**
     * Fallback join for when the handshake didn't land in the default channel.
     * A no-op if we are already there, so this never produces a spurious switch.
     */
    private void joinDefaultChannelIfNeeded(String channel, String channelPassword) {
        if (normaliseChannelRef(channel) == null) return;

        ChannelNode target = model.findChannelByPath(channel);
        if (target == null) {
            ui.onError("Channel \"" + channel.trim() + "\" not found on this server.");
            return;
        }
        // An already-correct placement returns here, so no redundant join and no switch sound
        // occur.
        if (currentChannelId() == target.id) return;

        try {
            client.joinChannel(target.id,
                    channelPassword != null && !channelPassword.isEmpty() ? channelPassword : null);
        } catch (Exception e) {
            error("Could not join channel \"" + target.name + "\": " + rootMessage(e));
        }
    }

    /** The channel we are currently in, or -1 if unknown. */
    private int currentChannelId() {
        // The model is used when it has our entry. Otherwise the server is asked, and -1 on
        // failure makes the caller attempt the join.
        ClientEntry self = model.getClient(selfClientId);
        if (self != null) return self.channelId;
        try {
            return client.getClientInfo(selfClientId).getChannelId();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Normalizes the configured channel into a single path to hand to the
     * server: surrounding slashes are stripped and numeric ids take the
     * {@code /id} form. Returns null when nothing is left.
     */
    private static String normaliseChannelRef(String channel) {
        if (channel == null) return null;
        String ref = channel.trim();
        // Strip any slashes the user left at either end.
        while (ref.startsWith("/")) ref = ref.substring(1);
        while (ref.endsWith("/")) ref = ref.substring(0, ref.length() - 1);
        if (ref.isEmpty()) return null;
        // Channels are addressed by id with a leading slash (/2030).
        return ref.chars().allMatch(Character::isDigit) ? "/" + ref : ref;
    }

    private void syncAll() {
        try {
            // Each sync step has its own try, so a failure in one still lets the others fill the
            // model.
            client.subscribeAll();
        } catch (Exception e) {
            // Non-fatal.
            ui.onStatus("Limited subscription: " + rootMessage(e));
        }

        model.setServerName(client.getServerName());

        try {
            for (Channel ch : client.listChannels()) {
                ChannelNode node = model.putChannel(ch.getId(), ch.getName(), ch.getParentChannelId(),
                        ch.getOrder());
                node.hasPassword = ch.hasPassword();
                node.permanent = ch.isPermanent();
                node.topic = ch.getTopic() != null ? ch.getTopic() : "";
                node.maxClients = ch.getMaxClients();
                long icon = safeLong(ch.get("channel_icon_id"));
                // An icon id of 0 (none, or unparsable) leaves the node's icon as it was.
                if (icon != 0) node.iconId = icon;
            }
        } catch (Exception e) {
            ui.onStatus("Channel list unavailable: " + rootMessage(e));
        }

        try {
            for (Client cl : client.listClients()) {
                ClientEntry e = model.putClient(cl.getId(), cl.getNickname(), cl.getChannelId());
                e.type = cl.getType();
                e.talkPower = cl.getTalkPower();
                e.inputMuted = cl.isInputMuted();
                e.outputMuted = cl.isOutputMuted();
                e.away = cl.isAway();
                e.awayMessage = orEmpty(cl.get("client_away_message"));
                e.uniqueId = cl.getUniqueIdentifier();
                e.serverGroupIds = cl.getServerGroups();
                e.channelGroupId = cl.getChannelGroupId();
                // Our own entry is marked by comparing with the id read after connect.
                e.self = cl.getId() == selfClientId;
            }
        } catch (Exception e) {
            ui.onStatus("Client list unavailable: " + rootMessage(e));
        }
    }

    /** Disconnect asynchronously. */
    public void disconnect() {
        new Thread(() -> disconnectBlocking("Leaving"), "ts3j-disconnect").start();
    }

    /** Disconnect and wait for the protocol teardown to finish. */
    public void disconnectBlocking(String reason) {
        // This is set before the socket is torn down, so any DisconnectedEvent raised during the
        // teardown already sees a deliberate leave. It stays true until the next doConnect resets
        // it.
        leaving = true;
        try {
            if (client != null) {
                client.disconnect(reason);
            }
        } catch (Exception ignored) {
            // fall through to cleanup
        } finally {
            // The finally block runs cleanup and the callbacks even if the protocol disconnect
            // threw.
            safeCleanup();
            connected = false;
            announceDisconnect(true);
            ui.onDisconnected("You disconnected");
            ui.onStatus("Disconnected");
        }
    }

    /** Fires the appropriate disconnect/lost-connection sound exactly once. */
    private void announceDisconnect(boolean deliberate) {
        // The check and the set are what make this fire once per session. The flag starts true, so
        // nothing is announced before the first successful connect, and doConnect clears it only
        // after the connection is up.
        if (disconnectAnnounced) return;
        disconnectAnnounced = true;
        // leaving turns a server-reported disconnect that follows our own disconnectBlocking into
        // the normal "disconnected" sound, not "lost connection".
        sound(deliberate || leaving ? SoundEvent.CONNECTION_DISCONNECTED : SoundEvent.CONNECTION_LOST_CONNECTION,
                serverVars());
    }

    /** Fires at most once per cooldown while we talk with the microphone muted. */
    private void onTalkingWhileMuted() {
        long now = System.nanoTime();
        // Comparing a difference, not two absolute values, is the form System.nanoTime requires.
        // At most one cue plays per 5 s cooldown.
        if (now - lastMutedTalkNanos < MUTED_TALK_COOLDOWN_NANOS) return;
        lastMutedTalkNanos = now;
        sound(SoundEvent.SPECIAL_TALKING_WHILE_MUTED);
    }

    private synchronized void safeCleanup() {
        // The fields are snapshotted and nulled first, so other threads stop seeing live objects
        // before any teardown starts. Each shutdown has its own try, so one failure cannot skip
        // the rest. The socket closes last, after the things that use it.
        VoiceInput mic = microphone;
        VoiceOutput out = playback;
        LocalTeamspeakClientSocket sock = client;
        FileTransferManager ft = fileTransfers;
        microphone = null;
        playback = null;
        client = null;
        fileTransfers = null;
        selfClientId = -1;
        // Clearing the map cancels every waiting connection-info request. Their conditional
        // removes then fail, and no callback fires.
        pendingConnInfo.clear();
        if (ft != null) try { ft.shutdown(); } catch (Exception ignored) { }
        if (mic != null) try { mic.stop(); } catch (Exception ignored) { }
        if (out != null) try { out.shutdown(); } catch (Exception ignored) { }
        if (sock != null) try { sock.close(); } catch (Exception ignored) { }
    }

    // --- self controls ---

    /** Locally mute/unmute our own voice capture. */
    public void setMicMuted(boolean muted) {
        if (microphone != null) microphone.setMuted(muted);
        // The cue plays even with no microphone.
        sound(muted ? SoundEvent.SOUND_CAPTURE_MUTED : SoundEvent.SOUND_CAPTURE_UNMUTED);
        pushSelfFlags();
    }

    /**
     * Deafen (mute incoming audio). Deafening also mutes the microphone,
     * so capture is forced off and the user must unmute it separately.
     */
    public void setDeafened(boolean deaf) {
        // playback/notify follow deafened, so the mute cue must fire while
        // playback is still audible (i.e. before we set the flag).
        if (deaf) sound(SoundEvent.SOUND_PLAYBACK_MUTED);
        this.deafened = deaf;
        if (playback != null) playback.setDeafened(deaf);
        // Undeafening does not unmute the microphone; the user does that separately.
        if (microphone != null && deaf) microphone.setMuted(true);
        // The unmute cue plays after the flag is cleared, so it is audible.
        if (!deaf) sound(SoundEvent.SOUND_PLAYBACK_UNMUTED);
        pushSelfFlags();
    }

    /**
     * The local model is updated first, whatever the connection state. The server is told only
     * while connected, and a failed update leaves the optimistic local state in place.
     */
    private void pushSelfFlags() {
        if (microphone == null || playback == null) return;
        boolean micMuted = microphone.isMuted();
        boolean deaf = playback.isDeafened();
        updateSelf(self -> {
            self.inputMuted = micMuted;
            self.outputMuted = deaf;
        });

        if (client == null || !connected) return;
        try {
            Map<String, String> p = new HashMap<>();
            p.put("client_input_muted", micMuted ? "1" : "0");
            p.put("client_output_muted", deaf ? "1" : "0");
            client.editClient(selfClientId, p);
        } catch (Exception ignored) {
            // optimistic UI already reflects the change
        }
    }

    // --- moderation / movement ---

    public void joinChannel(int channelId, String password) {
        new Thread(() -> {
            try {
                client.joinChannel(channelId, password != null && !password.isEmpty() ? password : null);
            } catch (Exception e) {
                error("Could not join channel: " + rootMessage(e));
            }
        }, "ts3j-join").start();
    }

    public void moveClient(int clientId, int channelId, String password) {
        new Thread(() -> {
            try {
                client.clientMove(clientId, channelId, password != null && !password.isEmpty() ? password : null);
            } catch (Exception e) {
                error("Could not move client: " + rootMessage(e));
            }
        }, "ts3j-move-client").start();
    }

    /** Kick a client out of its current channel. */
    public void kickFromChannel(int clientId, String reason) {
        kick(clientId, REASON_CHANNEL_KICK, reason, "Could not kick client from the channel: ");
    }

    /** Kick a client from the server. */
    public void kickFromServer(int clientId, String reason) {
        kick(clientId, REASON_SERVER_KICK, reason, "Could not kick client from the server: ");
    }

    /** Issues {@code clientkick}; the reason message is optional. */
    private void kick(int clientId, int reasonId, String reason, String errorPrefix) {
        new Thread(() -> {
            try {
                SingleCommand cmd = new SingleCommand("clientkick", ProtocolRole.CLIENT);
                cmd.add(new CommandSingleParameter("clid", Integer.toString(clientId)));
                cmd.add(new CommandSingleParameter("reasonid", Integer.toString(reasonId)));
                if (reason != null && !reason.isEmpty()) {
                    cmd.add(new CommandSingleParameter("reasonmsg", reason));
                }
                client.executeCommand(cmd).complete();
            } catch (Exception e) {
                error(errorPrefix + rootMessage(e));
            }
        }, "ts3j-kick").start();
    }

    /**
     * Ban a client. {@code seconds <= 0} means a permanent ban; {@code reason}
     * may be empty.
     */
    public void banClient(int clientId, long seconds, String reason) {
        new Thread(() -> {
            try {
                // Zero or negative seconds is sent as no duration, meaning permanent. Larger
                // values are clamped to int, so 3_000_000_000 becomes 2_147_483_647.
                client.banClient(clientId,
                        seconds <= 0 ? null : (int) Math.min(seconds, Integer.MAX_VALUE),
                        reason != null && !reason.isEmpty() ? reason : null);
            } catch (Exception e) {
                error("Could not ban client: " + rootMessage(e));
            }
        }, "ts3j-ban").start();
    }

    /**
     * Move a channel under {@code newParentId} and place it directly after the
     * sibling {@code orderPredecessorId} (or {@code 0} to make it the first
     * child).
     */
    public void moveChannel(int channelId, int newParentId, int orderPredecessorId) {
        new Thread(() -> {
            try {
                SingleCommand cmd = new SingleCommand("channelmove", ProtocolRole.CLIENT);
                cmd.add(new CommandSingleParameter("cid", Integer.toString(channelId)));
                cmd.add(new CommandSingleParameter("cpid", Integer.toString(newParentId)));
                // An order of 0 makes the channel the first child of the new parent.
                cmd.add(new CommandSingleParameter("order", Integer.toString(orderPredecessorId)));
                client.executeCommand(cmd).complete();
            } catch (Exception e) {
                error("Could not move channel: " + rootMessage(e));
            }
        }, "ts3j-move-channel").start();
    }

    /**
     * Subscribe to, or unsubscribe from, channels in one batched command. An
     * empty collection is ignored.
     *
     * <p>The {@code channelsubscribe}/{@code channelunsubscribe} commands
     * accept several ids at once, so one {@link MultiCommand} is issued rather
     * than one command per channel.
     *
     * @param subscribe {@code true} to subscribe, {@code false} to unsubscribe
     */
    public void setChannelsSubscribed(Collection<Integer> channelIds, boolean subscribe) {
        // An empty collection returns before any thread or command is created.
        if (channelIds.isEmpty()) return;
        // The collection is copied before the worker starts, so later changes by the caller do not
        // affect the command. List.copyOf also rejects null elements here, on the calling thread.
        final List<Integer> ids = List.copyOf(channelIds);
        final String name = subscribe ? "channelsubscribe" : "channelunsubscribe";
        new Thread(() -> {
            try {
                List<SingleCommand> parts = new ArrayList<>(ids.size());
                for (int id : ids) {
                    parts.add(new SingleCommand(name, ProtocolRole.CLIENT,
                            new CommandSingleParameter("cid", Integer.toString(id))));
                }
                client.executeCommand(new MultiCommand(name, ProtocolRole.CLIENT, parts)).complete();
            } catch (Exception e) {
                error((subscribe ? "Could not subscribe: " : "Could not unsubscribe: ")
                        + rootMessage(e));
            }
        }, "ts3j-channel-subscribe").start();
    }

    // --- messaging ---

    public void sendChannelMessage(String text) {
        new Thread(() -> {
            try {
                ClientEntry self = model.getClient(selfClientId);
                // When our own entry is unknown, the message goes to channel id 0.
                int cid = self != null ? self.channelId : 0;
                client.sendChannelMessage(cid, text);
                sound(SoundEvent.CHAT_SENT_MESSAGE_CHANNEL, channelVars(cid, null));
            } catch (Exception e) {
                error("Message failed: " + rootMessage(e));
            }
        }, "ts3j-chan-msg").start();
    }

    public void sendServerMessage(String text) {
        new Thread(() -> {
            try {
                client.sendServerMessage(text);
                sound(SoundEvent.CHAT_SENT_MESSAGE_SERVER, serverVars());
            } catch (Exception e) {
                error("Message failed: " + rootMessage(e));
            }
        }, "ts3j-srv-msg").start();
    }

    public void sendPrivateMessage(int clientId, String text) {
        new Thread(() -> {
            try {
                client.sendPrivateMessage(clientId, text);
                sound(SoundEvent.CHAT_SENT_MESSAGE_CLIENT, clientVars(clientId, null));
            } catch (Exception e) {
                error("Message failed: " + rootMessage(e));
            }
        }, "ts3j-pm").start();
    }

    public void poke(int clientId, String message) {
        new Thread(() -> {
            try {
                client.clientPoke(clientId, message);
                sound(SoundEvent.OTHER_SENT_POKE, clientVars(clientId, null));
            } catch (Exception e) {
                error("Poke failed: " + rootMessage(e));
            }
        }, "ts3j-poke").start();
    }

    // --- self update: away / commander / rename ---

    /**
     * Set or clear the away status, with an optional custom message. Updates the
     * local model optimistically then confirms with the server.
     */
    public void setAway(boolean away, String message) {
        sound(away ? SoundEvent.STATUS_SET_AWAY : SoundEvent.STATUS_SET_PRESENT);
        updateSelf(self -> {
            self.away = away;
            // The message is kept only while away. Going present always clears it, locally and on
            // the server.
            self.awayMessage = away && message != null ? message : "";
        });
        selfUpdate(cmd -> {
            cmd.add(new CommandSingleParameter("client_away", away ? "1" : "0"));
            cmd.add(new CommandSingleParameter("client_away_message", away && message != null ? message : ""));
        }, "Away update failed");
    }

    /** Toggle the channel-commander flag. */
    public void setChannelCommander(boolean commander) {
        updateSelf(self -> self.channelCommander = commander);
        selfUpdate(cmd -> cmd.add(new CommandSingleParameter(
                "client_is_channel_commander", commander ? "1" : "0")), "Channel commander update failed");
    }

    /** Applies a local optimistic change to the self entry and refreshes the UI. */
    private void updateSelf(Consumer<ClientEntry> change) {
        ClientEntry self = model.getClient(selfClientId);
        if (self == null) return;
        change.accept(self);
        ui.onModelChanged();
    }

    /** Fires a {@code clientupdate} with caller-tuned parameters on a worker thread. */
    private void selfUpdate(Consumer<SingleCommand> fill, String errorLabel) {
        new Thread(() -> {
            try {
                SingleCommand cmd = new SingleCommand("clientupdate", ProtocolRole.CLIENT);
                fill.accept(cmd);
                client.executeCommand(cmd).complete();
            } catch (Exception e) {
                error(errorLabel + ": " + rootMessage(e));
            }
        }, "ts3j-selfupdate").start();
    }

    /** Latest measured ping in milliseconds, or -1 if unknown. */
    public double getPingMillis() {
        try {
            // A ping of 0.045 from the socket is returned as 45.0. Without a socket, or on
            // failure, the result is -1.
            return client != null ? client.getPing().getKey() * 1000.0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Asynchronously change our own nickname; servers may reject it. */
    public void setNickname(String nickname) {
        new Thread(() -> {
            try {
                client.setNickname(nickname);
            } catch (Exception e) {
                error("Rename failed: " + rootMessage(e));
            }
        }, "ts3j-rename").start();
    }

    // --- TS3Listener ---

    @Override
    public void onClientJoin(ClientJoinEvent e) {
        ClientEntry c = model.putClient(e.getClientId(), e.getClientNickname(), e.getClientTargetId());
        c.type = safeInt(e, "client_type");
        c.talkPower = e.getClientTalkPower();
        c.inputMuted = e.isClientInputMuted();
        c.outputMuted = e.isClientOutputMuted();
        c.away = e.isClientAway();
        c.awayMessage = orEmpty(e.get("client_away_message"));
        c.uniqueId = orEmpty(e.getUniqueClientIdentifier());
        c.serverGroupIds = parseIntList(e.getClientServerGroups());
        c.channelGroupId = e.getClientChannelGroupId();
        c.self = e.getClientId() == selfClientId;
        // Our own entry is stored but never announced as someone appearing.
        if (e.getClientId() != selfClientId) announceClientEntered(e);
        ui.onModelChanged();
    }

    @Override
    public void onClientLeave(ClientLeaveEvent e) {
        // Announce before removing the client so its channel lookups still work.
        if (e.getClientId() == selfClientId) {
            announceOwnRemoval(safeInt(e, "reasonid"), e);
        } else {
            announceClientLeft(e);
        }
        model.removeClient(e.getClientId());
        if (playback != null) playback.removeClient(e.getClientId());
        ui.onModelChanged();
    }

    @Override
    public void onClientMoved(ClientMovedEvent e) {
        ClientEntry c = model.getClient(e.getClientId());
        // A move for a client not in the model is ignored; no entry is created.
        if (c == null) return;
        // The old channel must be read before it is overwritten. announceClientMoved needs both
        // ends to decide whether the client arrived in our channel, left it, or passed elsewhere.
        int from = c.channelId;
        c.channelId = e.getTargetChannelId();

        if (e.getClientId() == selfClientId) {
            announceOwnMove(safeInt(e, "reasonid"), e);
        } else {
            announceClientMoved(safeInt(e, "reasonid"), e.getClientId(), from, e.getTargetChannelId());
        }
        ui.onModelChanged();
    }

    /**
     * Picks the sound for another client appearing in view. The reason id says
     * whether they switched in, were moved in, were kicked in, or are new to
     * the server; whether the target is our channel chooses the sound's
     * flavour (the "current channel" set).
     */
    private void announceClientEntered(ClientJoinEvent e) {
        if (!connected) return;
        int clientId = e.getClientId();
        boolean current = inOwnChannel(e.getClientTargetId());
        Map<String, String> vars = clientVars(clientId, e.getClientNickname());
        switch (safeInt(e, "reasonid")) {
            case REASON_SWITCHED -> sound(current ? SoundEvent.CLIENT_SWITCHED_TO_CURRENT_CHANNEL_APPEARS
                    : SoundEvent.CLIENT_SWITCHED_TO_OTHER_CHANNEL_APPEARS, vars);
            case REASON_MOVED -> sound(current ? SoundEvent.CLIENT_MOVED_TO_CURRENT_CHANNEL_APPEARS
                    : SoundEvent.CLIENT_MOVED_TO_OTHER_CHANNEL_APPEARS, vars);
            case REASON_CHANNEL_KICK -> sound(current
                    ? SoundEvent.CLIENT_WAS_KICKED_FROM_CHANNEL_TO_CURRENT_CHANNEL_APPEARS
                    : SoundEvent.CLIENT_WAS_KICKED_FROM_CHANNEL_TO_OTHER_CHANNEL_APPEARS, vars);
            // Any reason other than switched, moved or channel kick is announced as a fresh
            // connection to the server.
            default -> sound(current ? SoundEvent.CLIENT_CONNECTION_CONNECTED_CURRENT_CHANNEL
                    : SoundEvent.CLIENT_CONNECTION_CONNECTED_SERVER, vars);
        }
    }

    /** Picks the sound for another client leaving the view (see {@link #announceClientEntered}). */
    private void announceClientLeft(ClientLeaveEvent e) {
        if (!connected) return;
        int clientId = e.getClientId();
        boolean current = inOwnChannel(e.getClientFromId());
        Map<String, String> vars = clientVars(clientId, null);
        switch (safeInt(e, "reasonid")) {
            case REASON_SWITCHED -> sound(current ? SoundEvent.CLIENT_SWITCHED_FROM_CURRENT_CHANNEL_DISAPPEARS
                    : SoundEvent.CLIENT_SWITCHED_TO_OTHER_CHANNEL_DISAPPEARS, vars);
            case REASON_MOVED -> sound(current ? SoundEvent.CLIENT_MOVED_FROM_CURRENT_CHANNEL_DISAPPEARS
                    : SoundEvent.CLIENT_MOVED_TO_OTHER_CHANNEL_DISAPPEARS, vars);
            case REASON_TIMEOUT -> sound(current ? SoundEvent.CLIENT_CONNECTION_LOST_CONNECTION_CURRENT_CHANNEL
                    : SoundEvent.CLIENT_CONNECTION_LOST_CONNECTION_SERVER, vars);
            case REASON_CHANNEL_KICK -> sound(current
                    ? SoundEvent.CLIENT_WAS_KICKED_FROM_CHANNEL_FROM_CURRENT_CHANNEL_DISAPPEARS
                    : SoundEvent.CLIENT_WAS_KICKED_FROM_CHANNEL_TO_OTHER_CHANNEL_DISAPPEARS, vars);
            case REASON_SERVER_KICK -> sound(current ? SoundEvent.CLIENT_WAS_KICKED_FROM_SERVER_CURRENT_CHANNEL
                    : SoundEvent.CLIENT_WAS_KICKED_FROM_SERVER_SERVER, vars);
            case REASON_BAN -> sound(current ? SoundEvent.CLIENT_WAS_BANNED_CURRENT_CHANNEL
                    : SoundEvent.CLIENT_WAS_BANNED_SERVER, vars);
            // Reasons not listed, for example a plain quit, fall through to the ordinary
            // disconnect sound.
            default -> sound(current ? SoundEvent.CLIENT_CONNECTION_DISCONNECTED_CURRENT_CHANNEL
                    : SoundEvent.CLIENT_CONNECTION_DISCONNECTED_SERVER, vars);
        }
    }

    /**
     * Picks the sound for another client moving between channels. From/to are
     * each either our channel or not, so the sound reflects whether they arrived
     * at our channel, left it, or bypassed it entirely.
     */
    private void announceClientMoved(int reason, int clientId, int fromChannel, int toChannel) {
        if (!connected) return;
        boolean toCurrent = inOwnChannel(toChannel);
        boolean fromCurrent = inOwnChannel(fromChannel);
        Map<String, String> vars = clientVars(clientId, null);
        switch (reason) {
            // The destination wins over the source. A move into our channel uses the "to current"
            // sound even when it also started there.
            case REASON_MOVED -> sound(toCurrent ? SoundEvent.CLIENT_MOVED_TO_CURRENT_CHANNEL_STAYS
                    : fromCurrent ? SoundEvent.CLIENT_MOVED_FROM_CURRENT_CHANNEL_STAYS
                    : SoundEvent.CLIENT_MOVED_TO_OTHER_CHANNEL_STAYS, vars);
            case REASON_CHANNEL_KICK -> sound(toCurrent
                    ? SoundEvent.CLIENT_WAS_KICKED_FROM_CHANNEL_TO_CURRENT_CHANNEL_STAYS
                    : fromCurrent ? SoundEvent.CLIENT_WAS_KICKED_FROM_CHANNEL_FROM_CURRENT_CHANNEL_STAYS
                    : SoundEvent.CLIENT_WAS_KICKED_FROM_CHANNEL_TO_OTHER_CHANNEL_STAYS, vars);
            default -> sound(toCurrent ? SoundEvent.CLIENT_SWITCHED_TO_CURRENT_CHANNEL_STAYS
                    : fromCurrent ? SoundEvent.CLIENT_SWITCHED_FROM_CURRENT_CHANNEL_STAYS
                    : SoundEvent.CLIENT_SWITCHED_TO_OTHER_CHANNEL_STAYS, vars);
        }
    }

    /** Sound for our own channel move, keyed by how it was initiated. */
    private void announceOwnMove(int reason, ClientMovedEvent e) {
        if (!connected) return;
        // The model already holds the new channel by now, and the variables name the target
        // channel.
        Map<String, String> vars = channelVars(e.getTargetChannelId(), e.get("invokername"));
        switch (reason) {
            case REASON_MOVED -> sound(SoundEvent.YOU_WERE_MOVED_TO_DIFFERENT_CHANNEL, vars);
            case REASON_CHANNEL_KICK -> sound(SoundEvent.YOU_WERE_KICKED_FROM_CHANNEL, vars);
            default -> sound(SoundEvent.YOU_SWITCHED_CHANNEL, vars);
        }
    }

    /** Sound for our own server removal: kick or ban. A plain disconnect is handled elsewhere. */
    private void announceOwnRemoval(int reason, ClientLeaveEvent e) {
        if (!connected) return;
        Map<String, String> vars = SoundNotifier.vars(
                "servername", model.getServerName(),
                "clientname", orEmpty(e.get("invokername")),
                "reason", orEmpty(e.get("reasonmsg")));
        // Reasons other than server kick and ban stay silent here. The plain disconnect sound
        // comes from announceDisconnect.
        if (reason == REASON_SERVER_KICK) {
            sound(SoundEvent.YOU_WERE_KICKED_FROM_SERVER, vars);
        } else if (reason == REASON_BAN) {
            sound(SoundEvent.YOU_WERE_BANNED, vars);
        }
    }

    @Override
    public void onClientChanged(ClientUpdatedEvent e) {
        ClientEntry c = model.getClient(e.getClientId());
        if (c == null) return;

        // The old nickname is compared before it is overwritten. Otherwise renamed would always be
        // false.
        boolean renamed = has(e, "client_nickname") && !e.get("client_nickname").equals(c.nickname);
        if (renamed) c.nickname = e.get("client_nickname");
        if (has(e, "client_input_muted")) c.inputMuted = e.getBoolean("client_input_muted");
        if (has(e, "client_output_muted")) c.outputMuted = e.getBoolean("client_output_muted");
        if (has(e, "client_away")) {
            c.away = e.getBoolean("client_away");
            // Clearing away also clears the message, whatever the event carried. A message alone,
            // without client_away, only updates the text.
            c.awayMessage = c.away ? orEmpty(e.get("client_away_message")) : "";
        } else if (has(e, "client_away_message")) {
            c.awayMessage = e.get("client_away_message");
        }
        if (has(e, "client_talk_power")) c.talkPower = e.getInt("client_talk_power");
        if (has(e, "client_is_channel_commander")) c.channelCommander = e.getBoolean("client_is_channel_commander");

        announceClientUpdate(e, c, renamed);
        ui.onModelChanged();
    }

    /** Rename, talk-power request/grant/revoke and recording-state sounds. */
    private void announceClientUpdate(ClientUpdatedEvent e, ClientEntry c, boolean renamed) {
        if (!connected) return;
        boolean self = c.id == selfClientId;
        Map<String, String> vars = clientVars(c.id, null);

        if (renamed) {
            sound(safeInt(e, "invokerid") == selfClientId ? SoundEvent.CLIENT_RENAMED_BY_YOU
                    : SoundEvent.CLIENT_RENAMED_BY_OTHER, vars);
        }
        // safeInt gives 0 when the field is absent, so only an explicit positive request plays the
        // sound. Our own request is not announced to us.
        if (safeInt(e, "client_talk_request") > 0 && !self) {
            sound(SoundEvent.CLIENT_REQUESTED_TALK_POWER, vars);
        }
        if (self && has(e, "client_is_talker")) {
            sound(e.getBoolean("client_is_talker") ? SoundEvent.YOU_WERE_GRANTED_TALK_POWER
                    : SoundEvent.YOU_WERE_REVOKED_TALK_POWER, vars);
        }
        if (!self && has(e, "client_is_recording")) {
            boolean recording = e.getBoolean("client_is_recording");
            if (!recording) sound(SoundEvent.CLIENT_RECORDING_STOP, vars);
            else sound(inOwnChannel(c.channelId) ? SoundEvent.CLIENT_RECORDING_IN_CHANNEL
                    : SoundEvent.CLIENT_RECORDING_START, vars);
        }
    }

    @Override
    public void onChannelCreate(ChannelCreateEvent e) {
        int cid = e.getChannelId();
        String name = e.get("channel_name");
        int pid = safeInt(e, "cpid");
        // An id of 0 from cpid is tried again as pid. If both are 0 or missing, the channel is
        // placed with parent 0.
        if (pid == 0) pid = safeInt(e, "pid");
        int order = safeInt(e, "channel_order");
        ChannelNode node = model.putChannel(cid, name, pid, order);
        long icon = safeLong(e, "channel_icon_id");
        if (icon != 0) node.iconId = icon;
        // The channel is relinked after it is stored so it takes its place among its siblings by
        // order.
        model.relinkChannel(cid, pid, order);
        if (connected) sound(byInvoker(e, SoundEvent.CHANNEL_CREATED_BY_YOU,
                SoundEvent.CHANNEL_CREATED_BY_OTHER, SoundEvent.CHANNEL_CREATED_BY_OTHER), channelVars(cid, e.get("invokername")));
        ui.onModelChanged();
    }

    @Override
    public void onChannelDeleted(ChannelDeletedEvent e) {
        int cid = e.getChannelId();
        // The sound is played before the channel is removed so channelVars can still resolve its
        // name.
        if (connected) sound(byInvoker(e, SoundEvent.CHANNEL_DELETED_BY_YOU,
                SoundEvent.CHANNEL_DELETED_BY_OTHER, SoundEvent.CHANNEL_DELETED_BY_SERVER), channelVars(cid, e.get("invokername")));
        model.removeChannel(cid);
        ui.onModelChanged();
    }

    @Override
    public void onChannelEdit(ChannelEditedEvent e) {
        ChannelNode ch = model.getChannel(safeInt(e, "cid"));
        if (ch == null) return;
        if (has(e, "channel_name")) ch.name = e.get("channel_name");
        if (has(e, "channel_order")) ch.order = e.getInt("channel_order");
        // Present but malformed parses to 0, which clears the icon.
        if (has(e, "channel_icon_id")) ch.iconId = safeLong(e, "channel_icon_id");
        if (connected) {
            boolean current = inOwnChannel(ch.id);
            sound(current ? byInvoker(e, SoundEvent.CHANNEL_EDITED_CURRENT_BY_YOU,
                            SoundEvent.CHANNEL_EDITED_CURRENT_BY_OTHER, SoundEvent.CHANNEL_EDITED_CURRENT_BY_OTHER)
                    : byInvoker(e, SoundEvent.CHANNEL_EDITED_OTHER_BY_YOU,
                            SoundEvent.CHANNEL_EDITED_OTHER_BY_OTHER, SoundEvent.CHANNEL_EDITED_OTHER_BY_SERVER),
                    channelVars(ch.id, e.get("invokername")));
        }
        ui.onModelChanged();
    }

    @Override
    public void onChannelMoved(ChannelMovedEvent e) {
        ChannelNode ch = model.getChannel(safeInt(e, "cid"));
        if (ch == null) return;
        // A missing cpid or order keeps the channel's current value, so a partial event never
        // resets its position.
        int parent = has(e, "cpid") ? e.getInt("cpid") : ch.parentId;
        int order = has(e, "order") ? e.getInt("order") : ch.order;
        model.relinkChannel(ch.id, parent, order);
        if (connected) sound(byInvoker(e, SoundEvent.CHANNEL_MOVED_BY_YOU,
                SoundEvent.CHANNEL_MOVED_BY_OTHER, SoundEvent.CHANNEL_MOVED_BY_OTHER), channelVars(ch.id, e.get("invokername")));
        ui.onModelChanged();
    }

    @Override
    public void onChannelSubscribed(ChannelSubscribedEvent e) {
        setSubscribed(safeInt(e, "cid"), true);
    }

    @Override
    public void onChannelUnsubscribed(ChannelUnsubscribedEvent e) {
        setSubscribed(safeInt(e, "cid"), false);
    }

    /** Records a channel's subscription state and refreshes the channel tree. */
    private void setSubscribed(int cid, boolean value) {
        ChannelNode ch = model.getChannel(cid);
        // The tree is only refreshed when the state actually changes.
        if (ch != null && ch.subscribed != value) {
            ch.subscribed = value;
            ui.onModelChanged();
        }
    }

    @Override
    public void onServerEdit(ServerEditedEvent e) {
        if (has(e, "virtualserver_name")) model.setServerName(e.get("virtualserver_name"));
        if (connected) sound(byInvoker(e, SoundEvent.SERVER_EDITED_BY_YOU,
                SoundEvent.SERVER_EDITED_BY_OTHER, SoundEvent.SERVER_EDITED_BY_OTHER), serverVars());
        ui.onModelChanged();
    }

    @Override
    public void onServerGroupClientAdded(ServerGroupClientAddedEvent e) {
        boolean self = e.getClientId() == selfClientId;
        // The by-other and by-user sounds are the same here, so only server-invoked changes sound
        // different.
        sound(self ? byInvoker(e, SoundEvent.YOU_SERVERGROUP_ADDED_BY_USER, SoundEvent.YOU_SERVERGROUP_ADDED_BY_USER,
                        SoundEvent.YOU_SERVERGROUP_ADDED_BY_SERVER)
                : byInvoker(e, SoundEvent.CLIENT_SERVERGROUP_ADDED_BY_USER, SoundEvent.CLIENT_SERVERGROUP_ADDED_BY_USER,
                        SoundEvent.CLIENT_SERVERGROUP_ADDED_BY_SERVER), groupVars(e.getClientId(), e.getName()));
    }

    @Override
    public void onServerGroupClientDeleted(ServerGroupClientDeletedEvent e) {
        boolean self = safeInt(e, "clid") == selfClientId;
        sound(self ? byInvoker(e, SoundEvent.YOU_SERVERGROUP_REMOVED_BY_USER, SoundEvent.YOU_SERVERGROUP_REMOVED_BY_USER,
                        SoundEvent.YOU_SERVERGROUP_REMOVED_BY_SERVER)
                : byInvoker(e, SoundEvent.CLIENT_SERVERGROUP_REMOVED_BY_USER, SoundEvent.CLIENT_SERVERGROUP_REMOVED_BY_USER,
                        SoundEvent.CLIENT_SERVERGROUP_REMOVED_BY_SERVER), groupVars(safeInt(e, "clid"), e.get("name")));
    }

    @Override
    public void onClientChannelGroupChanged(ClientChannelGroupChangedEvent e) {
        ClientEntry c = model.getClient(e.getClientId());
        // The group is updated only if the client is known, but the sound plays either way.
        if (c != null) c.channelGroupId = e.getChannelGroupId();
        boolean self = e.getClientId() == selfClientId;
        sound(self ? byInvoker(e, SoundEvent.YOU_CHANNELGROUP_CHANGED_BY_USER, SoundEvent.YOU_CHANNELGROUP_CHANGED_BY_USER,
                        SoundEvent.YOU_CHANNELGROUP_CHANGED_BY_SERVER)
                : byInvoker(e, SoundEvent.CLIENT_CHANNELGROUP_CHANGED_BY_USER, SoundEvent.CLIENT_CHANNELGROUP_CHANGED_BY_USER,
                        SoundEvent.CLIENT_CHANNELGROUP_CHANGED_BY_SERVER), groupVars(e.getClientId(), model.channelGroupName(e.getChannelGroupId())));
        ui.onModelChanged();
    }

    /** Picks the by-you / by-other / by-server sound based on who invoked the change. */
    private SoundEvent byInvoker(BaseEvent e, SoundEvent byYou, SoundEvent byOther, SoundEvent byServer) {
        int invoker = safeInt(e, "invokerid");
        // The invoker != 0 check keeps a server-invoked change (id 0) from ever counting as ours.
        if (invoker == selfClientId && invoker != 0) return byYou;
        // A missing invokerid also reads as 0 and is treated as the server.
        return invoker == 0 ? byServer : byOther;
    }

    /** Variables for group events: the affected client plus the group's name. */
    private Map<String, String> groupVars(int clientId, String groupName) {
        Map<String, String> vars = clientVars(clientId, null);
        vars.put("groupname", orEmpty(groupName));
        return vars;
    }

    @Override
    public void onChannelList(ChannelListEvent e) {
        int cid = e.getChannelId();
        String name = e.get("channel_name");
        int pid = safeInt(e, "cpid");
        int order = safeInt(e, "channel_order");
        ChannelNode node = model.putChannel(cid, name, pid, order);
        long icon = safeLong(e, "channel_icon_id");
        if (icon != 0) node.iconId = icon;
    }

    @Override
    public void onServerGroupList(ServerGroupListEvent e) {
        int id = safeInt(e, "sgid");
        // Ids of 0 or below come from missing or malformed sgid values and are not stored.
        if (id > 0) model.putServerGroup(toGroup(e, id));
    }

    @Override
    public void onChannelGroupList(ChannelGroupListEvent e) {
        int id = safeInt(e, "cgid");
        if (id > 0) model.putChannelGroup(toGroup(e, id));
    }

    private static Group toGroup(BaseEvent e, int id) {
        return new Group(id, e.get("name"), safeLong(e, "iconid"), safeInt(e, "sortid"));
    }

    /**
     * Fetches the full channel record on demand so the info panel can show the
     * description and full topic. Runs on a worker thread and reports back via
     * {@link ConnectionListener#onInfoUpdated()} when done.
     */
    public void requestChannelInfo(int channelId) {
        new Thread(() -> {
            try {
                Channel ch = client.getChannelInfo(channelId);
                ChannelNode node = model.getChannel(channelId);
                if (ch == null || node == null) return;
                node.description = orEmpty(ch.get("channel_description"));
                node.topic = orEmpty(ch.getTopic());
                node.descriptionLoaded = true;
            } catch (Exception ignored) {
                // Info is best-effort; the panel just stays as-is.
            } finally {
                // The finally block notifies the UI even on failure or an early return, so the
                // panel never waits on a request that died.
                ui.onInfoUpdated();
            }
        }, "ts3j-channelinfo").start();
    }

    /**
     * Fetches a client's full client info on demand to populate platform,
     * version, idle time, description and groups. Runs on a worker thread.
     */
    public void requestClientInfo(int clientId) {
        new Thread(() -> {
            try {
                Client c = client.getClientInfo(clientId);
                ClientEntry e = model.getClient(clientId);
                if (c == null || e == null) return;
                e.platform = orEmpty(c.getPlatform());
                e.version = orEmpty(c.getVersion());
                e.idleTimeMs = c.getIdleTime();
                e.description = orEmpty(c.get("client_description"));
                // Only replace the groups when the reply actually lists some.
                int[] groups = c.getServerGroups();
                // An empty group list in the reply keeps the groups the model already had, for
                // example from cliententerview.
                if (groups != null && groups.length > 0) e.serverGroupIds = groups;
                e.channelGroupId = c.getChannelGroupId();
            } catch (Exception ignored) {
                // Best-effort; the panel keeps whatever it had.
            } finally {
                ui.onInfoUpdated();
            }
        }, "ts3j-clientinfo").start();
    }

    // --- icons ---

    /** The repository of server icons, fetched over the file-transfer channel. */
    public IconRepository getIcons() { return icons; }

    /** Downloads the full icon image for {@code iconId}. */
    private byte[] fetchIcon(long iconId) throws Exception {
        // The field is copied to a local so a concurrent safeCleanup cannot null it between the
        // check and the call. The same pattern is used in every file-transfer method below.
        FileTransferManager ft = fileTransfers;
        if (ft == null) throw new IllegalStateException("Not connected");
        // Icons live in the server's root file store (channel 0) as /icon_<id>.
        return ft.downloadToMemory(0, "", "/icon_" + iconId, MAX_ICON_BYTES);
    }

    // --- file transfers ---

    /** @return true iff a live connection is available for file transfers. */
    public boolean canTransferFiles() {
        return connected && fileTransfers != null;
    }

    /** Lists a directory on a channel's file store. */
    public List<RemoteFile> listFiles(int channelId, String channelPassword, String path) throws Exception {
        FileTransferManager ft = fileTransfers;
        if (ft == null) throw new IllegalStateException("Not connected");
        return ft.list(channelId, channelPassword, path);
    }

    /** Creates a directory on a channel's file store. */
    public void createDirectory(int channelId, String channelPassword, String dirPath) throws Exception {
        FileTransferManager ft = fileTransfers;
        if (ft == null) throw new IllegalStateException("Not connected");
        ft.createDirectory(channelId, channelPassword, dirPath);
    }

    /**
     * Deletes a file from a channel's file store. {@code fullPath} is the file's
     * full path including the filename.
     */
    public void deleteFile(int channelId, String channelPassword, String fullPath) throws Exception {
        FileTransferManager ft = fileTransfers;
        if (ft == null) throw new IllegalStateException("Not connected");
        ft.delete(channelId, channelPassword, fullPath);
    }

    /** Renames (moves) a remote file; {@code oldFullPath}/{@code newFullPath} include the filenames. */
    public void renameFile(int channelId, String channelPassword, String oldFullPath, String newFullPath) throws Exception {
        FileTransferManager ft = fileTransfers;
        if (ft == null) throw new IllegalStateException("Not connected");
        ft.rename(channelId, channelPassword, oldFullPath, newFullPath);
    }

    /** Downloads a remote file to a local file. */
    public FileTransfer downloadFile(int channelId, String channelPassword, String remoteFullPath,
                                     File target, FileTransfer.Listener listener) {
        FileTransferManager ft = fileTransfers;
        if (ft == null) throw new IllegalStateException("Not connected");
        return ft.download(channelId, channelPassword, remoteFullPath, target, announcing(listener));
    }

    /** Uploads a local file to a channel's file store. */
    public FileTransfer uploadFile(int channelId, String channelPassword, String remoteFullPath,
                                   File source, boolean overwrite, FileTransfer.Listener listener) {
        FileTransferManager ft = fileTransfers;
        if (ft == null) throw new IllegalStateException("Not connected");
        return ft.upload(channelId, channelPassword, remoteFullPath, source, overwrite, announcing(listener));
    }

    /**
     * Wraps a caller's listener so a finished transfer plays its completion or
     * failure sound exactly once; cancelled transfers stay silent. The caller's
     * own listener still receives every update.
     */
    private FileTransfer.Listener announcing(FileTransfer.Listener listener) {
        AtomicBoolean announced = new AtomicBoolean();
        return transfer -> {
            FileTransfer.State state = transfer.getState();
            // The listener can be called many times. compareAndSet lets only the first call that
            // sees a finished, non-cancelled transfer play a sound, even across threads.
            if (state != FileTransfer.State.CANCELLED && transfer.isDone() && announced.compareAndSet(false, true)) {
                sound(state == FileTransfer.State.COMPLETED
                        ? SoundEvent.OTHER_FILETRANSFER_COMPLETE : SoundEvent.OTHER_FILETRANSFER_FAILED,
                        serverVars());
            }
            // The caller's listener runs after the sound check on every update, including
            // cancelled ones.
            if (listener != null) listener.onTransferChanged(transfer);
        };
    }

    // --- connection info ---

    /**
     * Requests connection information for {@code clientId}, delivered
     * asynchronously via {@code callback} on a worker thread. Nothing is
     * delivered while disconnected.
     *
     * <p>For the local client the live ping and ts3j's packet statistics are
     * read directly. For a remote client {@code getclientinfo} supplies the
     * core values, and a raw {@code getconnectioninfo} command is sent whose
     * reply is merged in {@link #onUnknownEvent(UnknownTeamspeakEvent)}.
     */
    public void requestConnectionInfo(int clientId, Consumer<ConnectionStats> callback) {
        // Nothing is delivered while disconnected, and no thread is started.
        if (client == null || !connected) return;
        if (clientId == selfClientId) {
            new Thread(() -> callback.accept(buildLocalStats()), "ts3j-conninfo-self").start();
            return;
        }
        new Thread(() -> requestRemoteConnInfo(clientId, callback), "ts3j-conninfo").start();
    }

    /** Builds connection info for our own client from live RTT + ts3j transfer counters. */
    private ConnectionStats buildLocalStats() {
        ConnectionStats s = new ConnectionStats();
        s.clientId = selfClientId;
        s.self = true;
        s.live = true;
        // Packet loss is not measured locally; it is reported as 0%.
        s.packetLoss = 0;

        ClientEntry self = model.getClient(selfClientId);
        if (self != null) {
            s.nickname = self.nickname;
            s.version = self.version;
            s.platform = self.platform;
            s.idleTimeMs = self.idleTimeMs;
        }
        long connectedAt = connectedAtMs;
        // connectedAtMs is 0 before the first connect, and then no connected time is reported.
        if (connectedAt > 0) s.connectedTimeMs = System.currentTimeMillis() - connectedAt;

        LocalTeamspeakClientSocket c = client;
        // Without a socket, only the model-derived fields are returned.
        if (c == null) return s;
        try {
            Pair<Double, Double> ping = c.getPing();
            // The ping pair is scaled by 1000, so 0.045 becomes 45.0 ms.
            s.pingMs = ping.getKey() * 1000.0;
            s.pingDeviationMs = ping.getValue() * 1000.0;
        } catch (Exception ignored) { }

        long pSent = 0, pRecv = 0, bSent = 0, bRecv = 0;
        long bwSs = 0, bwRs = 0, bwSm = 0, bwRm = 0;
        // The totals are the sum of every packet kind's counters, whatever bucket mapKind puts
        // each kind in.
        for (PacketKind kind : PacketKind.values()) {
            PacketStatistics st = c.getStatistics(kind);
            ConnectionStats.KindStats ks = new ConnectionStats.KindStats(mapKind(kind));
            ks.packetLoss = 0;
            ks.packetsSent = st.getSentPackets();
            ks.packetsReceived = st.getReceivedPackets();
            ks.bytesSent = st.getSentBytes();
            ks.bytesReceived = st.getReceivedBytes();
            ks.bandwidthSentLastSecond = st.getSentBytesLastSecond();
            ks.bandwidthReceivedLastSecond = st.getReceivedBytesLastSecond();
            ks.bandwidthSentLastMinute = st.getSentBytesLastMinute();
            ks.bandwidthReceivedLastMinute = st.getReceivedBytesLastMinute();
            s.perKind.add(ks);
            pSent += ks.packetsSent; pRecv += ks.packetsReceived;
            bSent += ks.bytesSent; bRecv += ks.bytesReceived;
            bwSs += ks.bandwidthSentLastSecond; bwRs += ks.bandwidthReceivedLastSecond;
            bwSm += ks.bandwidthSentLastMinute; bwRm += ks.bandwidthReceivedLastMinute;
        }
        s.packetsSentTotal = pSent; s.packetsReceivedTotal = pRecv;
        s.bytesSentTotal = bSent; s.bytesReceivedTotal = bRecv;
        s.bandwidthSentLastSecond = bwSs; s.bandwidthReceivedLastSecond = bwRs;
        s.bandwidthSentLastMinute = bwSm; s.bandwidthReceivedLastMinute = bwRm;
        return s;
    }

    /** Issues {@code getclientinfo} + {@code getconnectioninfo} for a remote client. */
    private void requestRemoteConnInfo(int clientId, Consumer<ConnectionStats> callback) {
        ConnectionStats s = new ConnectionStats();
        s.clientId = clientId;
        ClientEntry entry = model.getClient(clientId);
        if (entry != null) s.nickname = entry.nickname;

        // getclientinfo fills the remote-valid core (version, platform, IP,
        // idle, nickname). Best-effort; we proceed to the raw fetch anyway.
        try {
            Client c = client.getClientInfo(clientId);
            if (c != null) {
                s.version = orEmpty(c.getVersion());
                s.platform = orEmpty(c.getPlatform());
                s.ip = orEmpty(c.getIp());
                s.idleTimeMs = c.getIdleTime();
                if (entry == null) s.nickname = orEmpty(c.getNickname());
                // This seeds the stats from fields in the getclientinfo reply. The later
                // notifyconnectioninfo merge overwrites only the fields it carries.
                applyConnectionFields(s, c.getMap()); // seed from the same-reply fields
            }
        } catch (Exception ignored) { /* keep whatever the model had */ }

        // Issue getconnectioninfo and merge the extended fields when the reply
        // event arrives. Register the pending entry BEFORE sending so a fast
        // reply can't slip through unobserved. ts3j has no typed command for
        // this, so build a raw one.
        PendingConnInfo pending = new PendingConnInfo(callback, s);
        // The pending entry goes into the map before the command is sent, so a reply that arrives
        // before executeCommand returns still finds it. A second request for the same client
        // replaces this entry. The reply then goes to the newer request, and the older one
        // delivers nothing, because its conditional remove below no longer matches.
        pendingConnInfo.put(clientId, pending);
        boolean sent = false;
        try {
            SingleCommand cmd = new SingleCommand("getconnectioninfo", ProtocolRole.CLIENT,
                    new CommandSingleParameter("clid", Integer.toString(clientId)));
            client.executeCommand(cmd).complete();
            sent = true;
        } catch (Exception ignored) { /* getclientinfo data still delivered below */ }

        if (sent) {
            try {
                // The wait only happens when the command went out. If sending failed, the
                // getclientinfo snapshot is delivered at once.
                Thread.sleep(700); // give the notifyconnectioninfo reply a moment
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Deliver once: if the reply already consumed the pending entry this is
        // a no-op; otherwise deliver the getclientinfo-only snapshot and drop
        // the pending entry so a late reply is ignored.
        if (pendingConnInfo.remove(clientId, pending)) {
            callback.accept(s);
        }
    }

    /** An in-flight remote connection-info request. */
    private static final class PendingConnInfo {
        final Consumer<ConnectionStats> callback;
        final ConnectionStats stats;

        PendingConnInfo(Consumer<ConnectionStats> callback, ConnectionStats stats) {
            this.callback = callback;
            this.stats = stats;
        }
    }

    /**
     * Copies recognised connection-info fields onto {@code s}. Fields the
     * server omitted parse to the "unknown" sentinel and are left untouched,
     * so previously seeded values survive. Packet loss prefers the total
     * figure and falls back to the server→client one.
     */
    private static void applyConnectionFields(ConnectionStats s, Map<String, String> m) {
        double ping = parseDouble(m.get("connection_ping"));
        if (ping >= 0) s.pingMs = ping;
        double dev = parseDouble(m.get("connection_ping_deviation"));
        if (dev >= 0) s.pingDeviationMs = dev;
        // Total packet loss; the server→client figure is a fallback for servers
        // that report no total.
        double loss = parseDouble(m.get("connection_packetloss_total"));
        // The fallback is used only when the total is missing or malformed, for example absent
        // total plus server→client "0.025" gives 0.025.
        if (loss < 0) loss = parseDouble(m.get("connection_server2client_packetloss_total"));
        if (loss >= 0) s.packetLoss = loss;
        long connectedTime = parseLong(m.get("connection_connected_time"));
        if (connectedTime >= 0) s.connectedTimeMs = connectedTime;
        String ip = m.get("connection_client_ip");
        if (ip != null && !ip.isEmpty()) s.ip = ip;

        // Totals across all packet kinds. Fields may be missing; pick() keeps
        // the current value in that case.
        s.packetsSentTotal = pick(s.packetsSentTotal, m.get("connection_packets_sent_total"));
        s.packetsReceivedTotal = pick(s.packetsReceivedTotal, m.get("connection_packets_received_total"));
        s.bytesSentTotal = pick(s.bytesSentTotal, m.get("connection_bytes_sent_total"));
        s.bytesReceivedTotal = pick(s.bytesReceivedTotal, m.get("connection_bytes_received_total"));
        s.bandwidthSentLastSecond = pick(s.bandwidthSentLastSecond, m.get("connection_bandwidth_sent_last_second_total"));
        s.bandwidthReceivedLastSecond = pick(s.bandwidthReceivedLastSecond, m.get("connection_bandwidth_received_last_second_total"));
        s.bandwidthSentLastMinute = pick(s.bandwidthSentLastMinute, m.get("connection_bandwidth_sent_last_minute_total"));
        s.bandwidthReceivedLastMinute = pick(s.bandwidthReceivedLastMinute, m.get("connection_bandwidth_received_last_minute_total"));
        s.filetransferBandwidthSent = pick(s.filetransferBandwidthSent, m.get("connection_filetransfer_bandwidth_sent"));
        s.filetransferBandwidthReceived = pick(s.filetransferBandwidthReceived, m.get("connection_filetransfer_bandwidth_received"));

        applyPerKindFields(s, m);
    }

    /** Fills the per-packet-kind rows from the {@code _<kind>} suffixed fields. */
    private static void applyPerKindFields(ConnectionStats s, Map<String, String> m) {
        for (ConnectionStats.Kind kind : ConnectionStats.Kind.values()) {
            // Locale.ROOT keeps lowercasing independent of the default locale, so SPEECH always
            // gives the suffix "speech", as in connection_packets_sent_speech.
            String suffix = kind.name().toLowerCase(Locale.ROOT);
            // Only create a row if at least one per-kind field is present.
            String sentProbe = m.get("connection_packets_sent_" + suffix);
            String lossProbe = m.get("connection_server2client_packetloss_" + suffix);
            // A kind with neither probe field adds no row, so servers that omit per-kind data
            // leave perKind untouched.
            if (sentProbe == null && lossProbe == null) continue;

            ConnectionStats.KindStats ks = s.getOrCreateKind(kind);
            ks.packetsSent = pick(ks.packetsSent, m.get("connection_packets_sent_" + suffix));
            ks.packetsReceived = pick(ks.packetsReceived, m.get("connection_packets_received_" + suffix));
            ks.bytesSent = pick(ks.bytesSent, m.get("connection_bytes_sent_" + suffix));
            ks.bytesReceived = pick(ks.bytesReceived, m.get("connection_bytes_received_" + suffix));
            ks.bandwidthSentLastSecond = pick(ks.bandwidthSentLastSecond, m.get("connection_bandwidth_sent_last_second_" + suffix));
            ks.bandwidthReceivedLastSecond = pick(ks.bandwidthReceivedLastSecond, m.get("connection_bandwidth_received_last_second_" + suffix));
            ks.bandwidthSentLastMinute = pick(ks.bandwidthSentLastMinute, m.get("connection_bandwidth_sent_last_minute_" + suffix));
            ks.bandwidthReceivedLastMinute = pick(ks.bandwidthReceivedLastMinute, m.get("connection_bandwidth_received_last_minute_" + suffix));
            // Per-kind loss, server→client direction; keep the current value
            // when the server omitted it.
            double kloss = parseDouble(m.get("connection_server2client_packetloss_" + suffix));
            if (kloss >= 0) ks.packetLoss = kloss;
        }
    }

    /** Parses {@code raw} as a counter, keeping {@code current} when absent/invalid. */
    private static long pick(long current, String raw) {
        // For example, current 12 and raw "40" gives 40, while raw null, "", "x" or "-5" keeps 12.
        long v = parseLong(raw);
        return v >= 0 ? v : current;
    }

    /** Maps a ts3j {@link PacketKind} to the bucket this panel groups by. */
    private static ConnectionStats.Kind mapKind(PacketKind kind) {
        switch (kind) {
            case KEEPALIVE: return ConnectionStats.Kind.KEEPALIVE;
            case SPEECH: return ConnectionStats.Kind.SPEECH;
            default: return ConnectionStats.Kind.CONTROL;
        }
    }

    @Override
    public void onUnknownEvent(UnknownTeamspeakEvent e) {
        if (!"notifyconnectioninfo".equals(e.getCommand())) return;
        int clid = safeInt(e, "clid");
        // The atomic remove claims the request, so a duplicate or late reply finds nothing and is
        // dropped. The stats object is the one seeded from getclientinfo, so reply fields
        // overwrite it and omitted ones keep the seeded values.
        PendingConnInfo pending = pendingConnInfo.remove(clid);
        if (pending == null) return; // unsolicited or already delivered
        applyConnectionFields(pending.stats, e.getMap());
        pending.callback.accept(pending.stats);
    }

    @Override
    public void onTextMessage(TextMessageEvent e) {
        // Our own messages come back as events. They are dropped here, and the send methods play
        // the "sent" sound instead.
        if (e.getInvokerId() == selfClientId) return; // ignore our own echo
        ConnectionListener.ChatScope scope;
        SoundEvent notification;
        switch (e.getTargetMode()) {
            case CLIENT -> {
                scope = ConnectionListener.ChatScope.PRIVATE;
                notification = SoundEvent.CHAT_RECEIVED_MESSAGE_CLIENT;
            }
            case CHANNEL -> {
                scope = ConnectionListener.ChatScope.CHANNEL;
                notification = SoundEvent.CHAT_RECEIVED_MESSAGE_CHANNEL;
            }
            default -> {
                scope = ConnectionListener.ChatScope.SERVER;
                notification = SoundEvent.CHAT_RECEIVED_MESSAGE_SERVER;
            }
        }
        sound(notification, clientVars(e.getInvokerId(), e.getInvokerName()));
        ui.onChat(scope, e.getInvokerId(), e.getInvokerName(), e.getMessage());
    }

    @Override
    public void onClientPoke(ClientPokeEvent e) {
        sound(SoundEvent.OTHER_RECEIVED_POKE, clientVars(e.getInvokerId(), e.getInvokerName()));
        ui.onPoke(orEmpty(e.getInvokerName()), orEmpty(e.get("msg")));
    }

    @Override
    public void onDisconnected(DisconnectedEvent e) {
        connected = false;
        // Cleanup comes before the announcement. announceDisconnect picks "lost connection" unless
        // leaving was set by our own disconnect.
        safeCleanup();
        announceDisconnect(false);
        ui.onDisconnected(orEmpty(e.getReasonMessage()));
        ui.onStatus("Disconnected");
    }

    // --- audio sound hooks ---

    /** Fires {@code event} with no placeholders, passing the deafened state. */
    private void sound(SoundEvent event) {
        sounds.fire(event, deafened);
    }

    /**
     * Fires {@code event} with the placeholder variables for its matcher
     * ({@code %servername%}, {@code %channelname%}, {@code %clientname%}).
     */
    private void sound(SoundEvent event, Map<String, String> variables) {
        sounds.fire(event, deafened, variables);
    }

    /** Placeholder variables for a notification about another client. */
    private Map<String, String> clientVars(int clientId, String fallbackName) {
        ClientEntry c = model.getClient(clientId);
        Map<String, String> vars = SoundNotifier.vars(
                "servername", model.getServerName(),
                "clientname", c != null ? c.nickname : orEmpty(fallbackName),
                "clientuid", c != null ? c.uniqueId : "");
        if (c != null) {
            ChannelNode ch = model.getChannel(c.channelId);
            if (ch != null) vars.put("channelname", ch.name);
        }
        return vars;
    }

    /** Placeholder variables for a notification about a channel. */
    private Map<String, String> channelVars(int channelId, String invokerName) {
        ChannelNode ch = model.getChannel(channelId);
        return SoundNotifier.vars(
                "servername", model.getServerName(),
                "channelname", ch != null ? ch.name : "",
                "clientname", orEmpty(invokerName));
    }

    /** Placeholder variables for a server-wide notification. */
    private Map<String, String> serverVars() {
        return SoundNotifier.vars("servername", model.getServerName());
    }

    private void error(String message) {
        // Permission denials get their own sound, distinct from other failures.
        sound(isPermissionError(message) ? SoundEvent.SERVER_INSUFFICIENT_PERMISSIONS : SoundEvent.SERVER_ERROR,
                serverVars());
        ui.onError(message);
    }

    private static boolean isPermissionError(String message) {
        if (message == null) return false;
        String m = message.toLowerCase(Locale.ROOT);
        // The match is a case-insensitive substring check. For example, "Insufficient client
        // permissions" plays the permission sound, and any other text plays the generic error.
        return m.contains("insufficient") || m.contains("permission");
    }

    /** @return true iff {@code channelId} is the channel we are currently in. */
    private boolean inOwnChannel(int channelId) {
        ClientEntry self = model.getClient(selfClientId);
        // This returns false while our own entry is unknown, so channel-specific sounds fall back
        // to their "other channel" form.
        return self != null && self.channelId == channelId;
    }

    // --- helpers ---

    private static long safeLong(com.github.manevolent.ts3j.event.BaseEvent e, String key) {
        return safeLong(e.get(key));
    }

    /**
     * Unlike parseLong, this maps null and malformed values to 0, not -1. Icon ids use 0 for "no
     * icon", so a garbled channel_icon_id in onChannelEdit clears the icon.
     */
    private static long safeLong(String v) {
        try { return v == null ? 0 : Long.parseLong(v.trim()); } catch (NumberFormatException ex) { return 0; }
    }

    /**
     * An empty value counts as absent, so a field sent with an empty value leaves the model
     * untouched.
     */
    private static boolean has(com.github.manevolent.ts3j.event.BaseEvent e, String key) {
        String v = e.get(key);
        return v != null && !v.isEmpty();
    }

    /**
     * Any missing or unparsable value reads as 0. For reason ids 0 is REASON_SWITCHED, so an event
     * without reasonid is announced as a switch. For invokerid 0 is the server, so byInvoker picks
     * the by-server sound.
     */
    private static int safeInt(com.github.manevolent.ts3j.event.BaseEvent e, String key) {
        try {
            String v = e.get(key);
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    /** Parses a non-negative counter, or -1 when missing/malformed (unknown sentinel). */
    private static long parseLong(String v) {
        // Returns -1 for "unknown" because 0 is a real counter value here. A negative number in
        // the input also parses to a negative result, and every caller treats any negative result
        // as unknown.
        if (v == null || v.isEmpty()) return -1;
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** Parses a non-negative fraction, or -1 when missing/malformed (unknown sentinel). */
    private static double parseDouble(String v) {
        if (v == null || v.isEmpty()) return -1;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** Parses a comma-separated id list (e.g. {@code client_servergroups}). */
    private static int[] parseIntList(String s) {
        // Null or empty input gives an empty array, never null.
        if (s == null || s.isEmpty()) return new int[0];
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        int n = 0;
        for (String p : parts) {
            try { out[n] = Integer.parseInt(p.trim()); n++; } catch (NumberFormatException ignored) { }
        }
        return n == parts.length ? out : Arrays.copyOf(out, n);
    }

    private static String rootMessage(Throwable t) {
        Throwable r = t;
        while (r.getCause() != null && r.getCause() != r) r = r.getCause();
        String m = r.getMessage();
        return m != null ? m : r.getClass().getSimpleName();
    }
}
