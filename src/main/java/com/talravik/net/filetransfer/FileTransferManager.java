package com.talravik.net.filetransfer;

import com.github.manevolent.ts3j.api.FileTransferParameters;
import com.github.manevolent.ts3j.command.CommandException;
import com.github.manevolent.ts3j.command.SingleCommand;
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter;
import com.github.manevolent.ts3j.event.TS3Listener;
import com.github.manevolent.ts3j.event.UnknownTeamspeakEvent;
import com.github.manevolent.ts3j.protocol.ProtocolRole;
import com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Implements the TeamSpeak 3 file-transfer protocol over the main control
 * connection of a connected {@link LocalTeamspeakClientSocket}.
 *
 * <p>A transfer has two halves:</p>
 * <ol>
 *   <li><b>Negotiation</b> — an {@code ftinitdownload}/{@code ftinitupload} command is
 *       sent on the control connection, carrying a fresh {@code clientftfid}. The server
 *       answers with a {@code notifystartdownload}/{@code notifystartupload} event that
 *       contains the same {@code clientftfid}, the address of a separate file server
 *       and an {@code ftkey}.</li>
 *   <li><b>Transfer</b> — a new TCP connection is opened to the file server,
 *       the raw {@code ftkey} is written as-is (no length prefix, no framing),
 *       and then the raw file bytes flow as a plain stream.</li>
 * </ol>
 *
 * <p>Listing, creating, deleting and renaming are plain commands on the control
 * connection.</p>
 *
 * <p>This class does not own sockets beyond short-lived per-transfer ones;
 * {@link #shutdown()} unregisters the event listener and stops the worker pool.</p>
 */
public final class FileTransferManager {

    /**
     * Applies only to the TCP connect to the file server.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /**
     * Also sets how often cancellation is checked and progress is reported: once per read of up to
     * 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Time to wait for the notifystart event after the ftinit command is accepted.
     */
    private static final long NEGOTIATE_TIMEOUT_MS = 15_000L;

    /** TS3 error id reported when a directory listing has no entries. */
    private static final int ERROR_DATABASE_EMPTY_RESULT = 1281;

    private final LocalTeamspeakClientSocket socket;
    /** Host used whenever the server reports no usable file-server host (e.g. 0.0.0.0). */
    private final Supplier<String> fallbackHost;

    /** Monotonic id pairing a client request with its negotiation events. */
    private final AtomicInteger clientTransferId = new AtomicInteger(1);

    /** Worker threads that run the actual socket transfers. */
    private final ExecutorService transferPool = Executors.newCachedThreadPool(r -> {
        // Daemon threads, so running transfers do not keep the JVM alive.
        Thread t = new Thread(r, "ts3j-filetransfer");
        t.setDaemon(true);
        return t;
    });

    /** Pending negotiations, keyed by clientftfid. Completed by the event listener. */
    private final Map<Integer, CompletableFuture<Map<String, String>>> pendingInits = new ConcurrentHashMap<>();

    /**
     * Negotiation notifications arrive through onUnknownEvent, so this listener only overrides
     * that method.
     */
    private final TS3Listener ftEventListener = new TS3Listener() {
        @Override
        public void onUnknownEvent(UnknownTeamspeakEvent e) {
            handleFileTransferEvent(e);
        }
    };

    public FileTransferManager(LocalTeamspeakClientSocket socket, Supplier<String> fallbackHost) {
        this.socket = socket;
        this.fallbackHost = fallbackHost;
        socket.addListener(ftEventListener);
    }

    // --- File listing -------------------------------------------------------

    /**
     * Lists the contents of {@code path} in a channel.
     *
     * @param channelId       target channel id
     * @param channelPassword channel password, or {@code null}/empty
     * @param path            absolute path inside the channel, {@code "/"} for its root
     * @return list of entries (directories and files)
     */
    public List<RemoteFile> list(int channelId, String channelPassword, String path) throws Exception {
        // A null password is sent as empty, and a null or empty path becomes the root "/".
        SingleCommand cmd = new SingleCommand("ftgetfilelist", ProtocolRole.CLIENT,
                new CommandSingleParameter("cid", Integer.toString(channelId)),
                new CommandSingleParameter("cpw", channelPassword == null ? "" : channelPassword),
                new CommandSingleParameter("path", (path == null || path.isEmpty()) ? "/" : path));

        List<RemoteFile> files = new ArrayList<>();
        Iterable<SingleCommand> rows;
        try {
            rows = socket.executeCommand(cmd).get();
        } catch (CommandException e) {
            // An empty directory responds with TEAMSPEAK_DATABASE_EMPTY_RESULT
            // instead of a (possibly empty) list. Treat it as "no entries".
            if (e.getErrorId() == ERROR_DATABASE_EMPTY_RESULT) {
                // Returns the empty, modifiable list.
                return files;
            }
            throw e;
        }

        for (SingleCommand row : rows) {
            Map<String, String> m = row.toMap();
            String name = m.get("name");
            // Rows without a name are skipped.
            if (name == null || name.isEmpty()) continue;
            // Missing or malformed size and datetime become 0. A missing row path falls back to
            // the requested path, and RemoteFile turns a null path into "/".
            files.add(new RemoteFile(
                    name,
                    m.getOrDefault("path", path),
                    parseLong(m.get("size")),
                    "0".equals(m.get("type")), // type 0 = directory
                    parseLong(m.get("datetime"))));
        }
        return files;
    }

    // --- File operations ----------------------------------------------------

    /** Creates a directory; {@code dirPath} is the absolute path of the new directory. */
    public void createDirectory(int channelId, String channelPassword, String dirPath) throws Exception {
        SingleCommand cmd = new SingleCommand("ftcreatedir", ProtocolRole.CLIENT,
                new CommandSingleParameter("cid", Integer.toString(channelId)),
                new CommandSingleParameter("cpw", channelPassword == null ? "" : channelPassword),
                new CommandSingleParameter("dirname", dirPath));
        socket.executeCommand(cmd).complete();
    }

    /** Deletes a file or directory; {@code fullPath} is the absolute path on the server. */
    public void delete(int channelId, String channelPassword, String fullPath) throws Exception {
        SingleCommand cmd = new SingleCommand("ftdeletefile", ProtocolRole.CLIENT,
                new CommandSingleParameter("cid", Integer.toString(channelId)),
                new CommandSingleParameter("cpw", channelPassword == null ? "" : channelPassword),
                new CommandSingleParameter("name", fullPath));
        socket.executeCommand(cmd).complete();
    }

    /** Renames/moves a file or directory. Both paths are absolute within the channel. */
    public void rename(int channelId, String channelPassword, String oldFullPath, String newFullPath)
            throws Exception {
        SingleCommand cmd = new SingleCommand("ftrenamefile", ProtocolRole.CLIENT,
                new CommandSingleParameter("cid", Integer.toString(channelId)),
                new CommandSingleParameter("cpw", channelPassword == null ? "" : channelPassword),
                new CommandSingleParameter("oldname", oldFullPath),
                new CommandSingleParameter("newname", newFullPath));
        socket.executeCommand(cmd).complete();
    }

    // --- Transfers ----------------------------------------------------------

    /**
     * Downloads a file from a channel to {@code target}. Returns immediately with
     * a {@link FileTransfer} that is filled in on a background thread; progress
     * and completion are reported through {@code listener}.
     *
     * @param remoteFullPath absolute path of the file inside the channel
     */
    public FileTransfer download(int channelId, String channelPassword, String remoteFullPath,
                                 File target, FileTransfer.Listener listener) {
        FileTransfer transfer = new FileTransfer(FileTransfer.Direction.DOWNLOAD, channelId,
                fileName(remoteFullPath), target, -1, listener);
        transferPool.execute(() -> runDownload(channelId, channelPassword, remoteFullPath, transfer));
        return transfer;
    }

    /**
     * Uploads {@code source} to {@code remoteFullPath} inside a channel. Returns
     * immediately with a {@link FileTransfer} filled in on a background thread.
     *
     * @param overwrite whether to replace an existing file of the same name
     */
    public FileTransfer upload(int channelId, String channelPassword, String remoteFullPath,
                               File source, boolean overwrite, FileTransfer.Listener listener) {
        FileTransfer transfer = new FileTransfer(FileTransfer.Direction.UPLOAD, channelId,
                fileName(remoteFullPath), source, source.length(), listener);
        transferPool.execute(() -> runUpload(channelId, channelPassword, remoteFullPath,
                source, overwrite, transfer));
        return transfer;
    }

    /**
     * Downloads a small file entirely into memory.
     * Blocks the calling thread.
     *
     * @param maxBytes safety cap; throws if the server reports an empty or larger file
     */
    public byte[] downloadToMemory(int channelId, String channelPassword, String remoteFullPath,
                                   int maxBytes) throws Exception {
        // No FileTransfer object, so there is no progress reporting and no cancellation.
        int ftfid = clientTransferId.getAndIncrement();
        SingleCommand cmd = new SingleCommand("ftinitdownload", ProtocolRole.CLIENT,
                new CommandSingleParameter("clientftfid", Integer.toString(ftfid)),
                new CommandSingleParameter("name", remoteFullPath),
                new CommandSingleParameter("cid", Integer.toString(channelId)),
                new CommandSingleParameter("cpw", channelPassword == null ? "" : channelPassword),
                new CommandSingleParameter("seekpos", "0"),
                new CommandSingleParameter("proto", "0"));

        FileTransferParameters params = negotiate(ftfid, cmd);
        long size = params.getFileSize();
        // The size is checked before allocating, so the int cast below cannot truncate. An empty
        // file is rejected too.
        if (size <= 0 || size > maxBytes) {
            throw new IOException("Unexpected file size " + size + " for " + remoteFullPath);
        }

        byte[] data = new byte[(int) size];
        try (Socket fileSocket = openFileSocket(params);
             InputStream in = new BufferedInputStream(fileSocket.getInputStream())) {
            // The key must be written before the server sends any file bytes.
            sendKey(fileSocket, params);
            int offset = 0;
            // read may return fewer bytes than asked for, so loop until the array is full.
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    throw new IOException("File server closed the connection early");
                }
                offset += read;
            }
        }
        return data;
    }

    // --- Internals: download worker -----------------------------------------

    private void runDownload(int channelId, String channelPassword, String remoteFullPath,
                             FileTransfer transfer) {
        // Set once the target is opened, and so truncated; an earlier failure leaves it untouched.
        boolean opened = false;
        try {
            int ftfid = clientTransferId.getAndIncrement();
            SingleCommand cmd = new SingleCommand("ftinitdownload", ProtocolRole.CLIENT,
                    new CommandSingleParameter("clientftfid", Integer.toString(ftfid)),
                    new CommandSingleParameter("name", remoteFullPath),
                    new CommandSingleParameter("cid", Integer.toString(channelId)),
                    new CommandSingleParameter("cpw", channelPassword == null ? "" : channelPassword),
                    new CommandSingleParameter("seekpos", "0"),
                    new CommandSingleParameter("proto", "0"));

            FileTransferParameters params = negotiate(ftfid, cmd);
            long size = params.getFileSize();
            // The size is set before markActive, so the first ACTIVE callback already carries the
            // total.
            transfer.setTotalBytes(size);

            // Opening the FileOutputStream creates or truncates the target before the key is sent.
            try (Socket fileSocket = openFileSocket(params);
                 InputStream in = new BufferedInputStream(fileSocket.getInputStream());
                 OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(transfer.getLocalFile()))) {
                opened = true;
                sendKey(fileSocket, params);
                transfer.markActive();

                byte[] buffer = new byte[BUFFER_SIZE];
                long remaining = size;
                // Bounded by the size the server reported. A size of 0 or less skips the loop and
                // completes with an empty file.
                while (remaining > 0) {
                    if (transfer.isCancelRequested()) {
                        transfer.markCancelled();
                        // The partial target file is removed on cancel.
                        deleteQuietly(transfer.getLocalFile());
                        return;
                    }
                    // For example, 100_000 bytes remaining reads 65_536, then 34_464.
                    int want = (int) Math.min(buffer.length, remaining);
                    int read = in.read(buffer, 0, want);
                    if (read < 0) {
                        throw new IOException("File server closed the connection early");
                    }
                    fileOut.write(buffer, 0, read);
                    remaining -= read;
                    transfer.addTransferred(read);
                }
            }
            // Reached only after the try-with-resources has closed the socket and flushed the
            // file.
            transfer.markCompleted();
        } catch (Exception e) {
            transfer.markFailed(rootMessage(e));
            // A failure after the target was opened deletes it, since it was truncated.
            if (opened) deleteQuietly(transfer.getLocalFile());
        }
    }

    // --- Internals: upload worker -------------------------------------------

    private void runUpload(int channelId, String channelPassword, String remoteFullPath,
                           File source, boolean overwrite, FileTransfer transfer) {
        try {
            // Read once; the command and the copy loop both use this value, so bytes appended to
            // the file later are not sent.
            long size = source.length();
            int ftfid = clientTransferId.getAndIncrement();
            SingleCommand cmd = new SingleCommand("ftinitupload", ProtocolRole.CLIENT,
                    new CommandSingleParameter("clientftfid", Integer.toString(ftfid)),
                    new CommandSingleParameter("name", remoteFullPath),
                    new CommandSingleParameter("cid", Integer.toString(channelId)),
                    new CommandSingleParameter("cpw", channelPassword == null ? "" : channelPassword),
                    new CommandSingleParameter("size", Long.toString(size)),
                    new CommandSingleParameter("overwrite", overwrite ? "1" : "0"),
                    new CommandSingleParameter("resume", "0"),
                    new CommandSingleParameter("proto", "0"));

            FileTransferParameters params = negotiate(ftfid, cmd);

            // The server may ask us to resume from a later seek position.
            long seekpos = params.getMap().containsKey("seekpos") ? params.getLong("seekpos") : 0L;
            // A seek position outside 0..size falls back to a full upload from offset 0.
            if (seekpos < 0 || seekpos > size) seekpos = 0;

            try (Socket fileSocket = openFileSocket(params);
                 InputStream fileIn = new BufferedInputStream(new FileInputStream(source));
                 OutputStream out = new BufferedOutputStream(fileSocket.getOutputStream())) {
                sendKey(fileSocket, params);
                transfer.markActive();

                if (seekpos > 0) {
                    skipFully(fileIn, seekpos);
                    // Skipped bytes count as transferred, so progress reflects the resumed offset.
                    transfer.addTransferred(seekpos);
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                long remaining = size - seekpos;
                while (remaining > 0) {
                    if (transfer.isCancelRequested()) {
                        transfer.markCancelled();
                        // Upload cancellation leaves local files untouched.
                        return;
                    }
                    int want = (int) Math.min(buffer.length, remaining);
                    int read = fileIn.read(buffer, 0, want);
                    if (read < 0) {
                        break; // source shrunk; finish with what we sent
                    }
                    out.write(buffer, 0, read);
                    remaining -= read;
                    transfer.addTransferred(read);
                }
                // Flushed explicitly so the buffered tail reaches the socket before COMPLETED is
                // reported.
                out.flush();
            }
            transfer.markCompleted();
        } catch (Exception e) {
            transfer.markFailed(rootMessage(e));
        }
    }

    // --- Internals: negotiation & sockets -----------------------------------

    /**
     * Sends an {@code ftinit*} command and waits for the matching
     * {@code notifystartdownload}/{@code notifystartupload} event, which carries
     * the file-server address + ftkey. Throws if the server reports a failure.
     */
    private FileTransferParameters negotiate(int clientTransferId, SingleCommand cmd) throws Exception {
        CompletableFuture<Map<String, String>> future = new CompletableFuture<>();
        // Registered before sending, so an event that arrives before executeCommand returns still
        // finds its future.
        pendingInits.put(clientTransferId, future);
        try {
            socket.executeCommand(cmd).complete();
            Map<String, String> result;
            try {
                result = future.get(NEGOTIATE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Unwraps the IOException from a notifystatusfiletransfer failure so callers see
                // its message.
                throw cause instanceof Exception ? (Exception) cause : e;
            } catch (TimeoutException e) {
                throw new IOException("Timed out waiting for the server to start the transfer");
            }
            FileTransferParameters params = new FileTransferParameters(result);
            String key = params.getFileTransferKey();
            // A reply without a key is treated as a refusal.
            if (key == null || key.isEmpty()) {
                throw new IOException("Server refused the file transfer");
            }
            return params;
        } finally {
            // Removed on every path, including timeout, so later events for this id are dropped as
            // "not ours".
            pendingInits.remove(clientTransferId);
        }
    }

    /** Routes negotiation events to the waiting {@link #negotiate} caller. */
    private void handleFileTransferEvent(UnknownTeamspeakEvent e) {
        String command = e.getCommand();
        if (command == null) return;
        Map<String, String> map = e.getMap();

        // Events without a numeric clientftfid are ignored.
        Integer ftfid = tryParseInt(map.get("clientftfid"));
        if (ftfid == null) return;

        CompletableFuture<Map<String, String>> future = pendingInits.get(ftfid);
        if (future == null) return; // not ours

        if (command.equals("notifystartdownload") || command.equals("notifystartupload")) {
            future.complete(map);
        } else if (command.equals("notifystatusfiletransfer")) {
            int status = (int) parseLong(map.get("status"));
            // Status 0 is ignored; only a nonzero status fails the waiting negotiation.
            if (status != 0) {
                String msg = map.get("msg");
                future.completeExceptionally(new IOException(
                        msg == null || msg.isEmpty() ? "File transfer failed (status " + status + ")" : msg));
            }
        }
    }

    private Socket openFileSocket(FileTransferParameters params) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(resolveHost(params.getFileServerHost()),
                params.getFileServerPort()), CONNECT_TIMEOUT_MS);
        return socket;
    }

    /** Writes the raw ftkey as-is — no length prefix, no framing. */
    private static void sendKey(Socket fileSocket, FileTransferParameters params) throws IOException {
        OutputStream out = fileSocket.getOutputStream();
        // The key is ASCII and sent without a terminator, as the class doc describes.
        out.write(params.getFileTransferKey().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * The server may report a comma-separated list of hosts and/or {@code 0.0.0.0}.
     * Pick the first concrete one, otherwise fall back to {@link #fallbackHost}.
     */
    private String resolveHost(String reported) {
        if (reported != null) {
            String first = reported.split(",")[0].trim();
            if (!first.isEmpty() && !first.startsWith("0.0.0.0")) {
                return first;
            }
        }
        return fallbackHost.get();
    }

    private static void deleteQuietly(File file) {
        // Deletes only regular files, never directories.
        if (file != null && file.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            // skip may return 0 before EOF. Reading one byte tells a stall apart from a real end
            // of file.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("Unexpected end of file while seeking");
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    // --- Lifecycle ----------------------------------------------------------

    public void shutdown() {
        socket.removeListener(ftEventListener);
        // Waiting negotiate calls fail at once with "Disconnected" instead of running into the
        // timeout.
        for (CompletableFuture<Map<String, String>> future : pendingInits.values()) {
            future.completeExceptionally(new IOException("Disconnected"));
        }
        pendingInits.clear();
        // Running workers are interrupted. Later download/upload calls are rejected by the
        // executor.
        transferPool.shutdownNow();
    }

    // --- Helpers ------------------------------------------------------------

    private static String fileName(String fullPath) {
        // For example, "/dir/icon.png" gives "icon.png". A path without a slash is returned whole.
        int slash = fullPath.lastIndexOf('/');
        return slash < 0 ? fullPath : fullPath.substring(slash + 1);
    }

    private static long parseLong(String s) {
        // A missing or malformed number becomes 0.
        if (s == null || s.isEmpty()) return 0L;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Returns null rather than 0 so an absent id is distinguishable.
     */
    private static Integer tryParseInt(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Walks the cause chain to the innermost message. */
    private static String rootMessage(Throwable t) {
        Throwable r = t;
        // Stops at a self-referencing cause to avoid looping forever.
        while (r.getCause() != null && r.getCause() != r) {
            r = r.getCause();
        }
        String m = r.getMessage();
        // Falls back to the exception's simple class name when there is no message.
        return m != null ? m : r.getClass().getSimpleName();
    }
}
