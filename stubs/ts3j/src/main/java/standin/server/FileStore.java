/* Stand-in voice server for trying the client; not a real voice server. */
package standin.server;

import static standin.server.Query.line;
import static standin.server.Query.row;
import static standin.server.StandInServer.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The file commands and the file port. Files live under {@code <data>/files/channel_<cid>/<path>};
 * a transfer is offered under a 32-character key that the client then writes to the file port.
 */
final class FileStore {
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private record Transfer(Path file, long size, boolean upload) { }

    private final Path root, temp;
    private final ServerSocket listener;
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    /** Uploads offered and not yet stored: a listing waits up to 2 s for them, so it shows a finished upload. */
    private final Set<Transfer> uploading = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private int nextTransferId = 1;

    FileStore(File dataDir, int port) throws IOException {
        Path data = dataDir.toPath().toAbsolutePath().normalize();
        root = data.resolve("files");
        temp = Files.createDirectories(data.resolve("tmp"));
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "standin-file-port").start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void close() throws IOException {
        listener.close();
    }

    /**
     * Runs an ft* command for {@code s} whose channel and password were already checked; lines
     * that follow the ok go to {@code afterOk}.
     */
    List<Map<String, String>> command(Session s, String name, Map<String, String> p, List<Runnable> afterOk)
            throws IOException {
        int cid = Integer.parseInt(p.get("cid"));
        switch (name) {
            case "ftgetfilelist" -> {
                String path = p.getOrDefault("path", "/");
                Path dir = resolve(cid, path);
                for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
                        && uploading.stream().anyMatch(t -> t.file().startsWith(base(cid))); ) {
                    sleep();
                }
                if (!Files.isDirectory(dir) && !dir.equals(base(cid))) throw fail(2048, "invalid file path");
                List<Map<String, String>> rows = new ArrayList<>();
                if (Files.isDirectory(dir)) {
                    try (Stream<Path> list = Files.list(dir)) {
                        for (Path f : list.sorted().toList()) {
                            boolean folder = Files.isDirectory(f);
                            rows.add(row("cid", cid, "path", path, "name", f.getFileName(), "size", folder ? 0 : Files.size(f),
                                    "datetime", Files.getLastModifiedTime(f).toMillis() / 1000, "type", folder ? 0 : 1));
                        }
                    }
                }
                if (rows.isEmpty()) throw fail(1281, "database empty result set");
                return rows;
            }
            case "ftcreatedir" -> {
                Path dir = resolve(cid, p.get("dirname"));
                if (Files.exists(dir)) throw fail(2050, "file already exists");
                Files.createDirectories(dir);
            }
            case "ftdeletefile" -> {
                try (Stream<Path> tree = Files.walk(existing(cid, p.get("name")))) {
                    for (Path f : tree.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
                }
            }
            case "ftrenamefile" -> {
                Path from = existing(cid, p.get("oldname")), to = resolve(cid, p.get("newname"));
                if (Files.exists(to)) throw fail(2050, "file already exists");
                Files.createDirectories(to.getParent());
                Files.move(from, to);
            }
            case "ftinitdownload" -> {
                String id = p.get("clientftfid");
                Path file = resolve(cid, p.get("name"));
                if (!Files.isRegularFile(file)) {
                    afterOk.add(() -> s.send(status(id, 2051, "file not found")));
                } else {
                    long size = Files.size(file);
                    String key = offer(new Transfer(file, size, false));
                    int serverId = nextTransferId++;
                    afterOk.add(() -> s.send(line("notifystartdownload", row("clientftfid", id, "serverftfid", serverId,
                            "ftkey", key, "port", port(), "size", size, "ip", ""))));
                }
            }
            case "ftinitupload" -> {
                String id = p.get("clientftfid");
                Path file = resolve(cid, p.get("name"));
                if (Files.exists(file) && !"1".equals(p.get("overwrite"))) {
                    afterOk.add(() -> s.send(status(id, 2050, "file already exists")));
                } else {
                    Transfer upload = new Transfer(file, Long.parseLong(p.get("size")), true);
                    uploading.add(upload);
                    String key = offer(upload);
                    int serverId = nextTransferId++;
                    afterOk.add(() -> s.send(line("notifystartupload", row("clientftfid", id, "serverftfid", serverId,
                            "ftkey", key, "port", port(), "seekpos", 0, "ip", ""))));
                }
            }
            default -> throw fail(256, "command not found");
        }
        return List.of();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String status(String clientTransferId, int status, String msg) {
        return line("notifystatusfiletransfer", row("clientftfid", clientTransferId, "status", status, "msg", msg));
    }

    private Path base(int cid) {
        return root.resolve("channel_" + cid);
    }

    /** The local path of an absolute path inside a channel; paths leaving the channel are refused. */
    private Path resolve(int cid, String path) {
        Path base = base(cid), file = base.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base)) throw fail(2048, "invalid file path");
        return file;
    }

    private Path existing(int cid, String path) {
        Path file = resolve(cid, path);
        if (!Files.exists(file)) throw fail(2048, "file not found");
        return file;
    }

    private String offer(Transfer transfer) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        transfers.put(key.toString(), transfer);
        return key.toString();
    }

    private void accept() {
        try {
            while (true) {
                Socket connection = listener.accept();
                Thread worker = new Thread(() -> serve(connection), "standin-file-transfer");
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException closed) {
            // the server stopped
        }
    }

    /** Reads the key, then streams the file out, or reads exactly its size in and moves it into place. */
    private void serve(Socket connection) {
        try (connection) {
            InputStream in = connection.getInputStream();
            Transfer t = transfers.remove(new String(in.readNBytes(32), StandardCharsets.US_ASCII));
            if (t == null) return;
            if (!t.upload()) {
                Files.copy(t.file(), connection.getOutputStream());
                return;
            }
            Path part = Files.createTempFile(temp, "upload", ".part");
            try {
                long left = t.size();
                try (OutputStream out = Files.newOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                        out.write(buffer, 0, n);
                    }
                }
                if (left == 0) {
                    Files.createDirectories(t.file().getParent());
                    Files.move(part, t.file(), StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                Files.deleteIfExists(part);
                uploading.remove(t);
            }
        } catch (IOException ignored) {
            // the transfer failed; a short upload leaves no file
        }
    }
}
