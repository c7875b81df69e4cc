package com.talravik.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talravik.net.ChannelNode;
import com.talravik.net.Recorder;
import com.talravik.net.TeamspeakConnection;
import com.talravik.net.filetransfer.FileTransfer;
import com.talravik.net.filetransfer.RemoteFile;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Drives the file browser against the stand-in server the way a user does: select, press, answer. */
class FileBrowserDialogTest {

    /** The user's answers, in order: a File for the file chooser, a String for a question, a Boolean for yes/no. */
    private final Deque<Object> answers = new ArrayDeque<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private FileBrowserDialog dialog;

    @Test
    void uploadsListsDownloadsRenamesMovesDeletesAndCancels(@TempDir Path dir) throws Exception {
        StandInServer server = StandInServer.start(0, 0, dir.resolve("server").toFile(), null);
        TeamspeakConnection conn = Recorder.connect(server.port(), "files").conn;
        try {
            ChannelNode channel = conn.getModel().getChannel(conn.getModel().getClient(conn.getSelfClientId()).channelId);
            edt(() -> {
                dialog = new FileBrowserDialog((Frame) null, conn, channel) {
                    @Override String ask(String message, String initial) { return (String) answers.pop(); }
                    @Override boolean confirm(String message) { return (Boolean) answers.pop(); }
                    @Override File chooseFile(String saveAs) { return (File) answers.pop(); }
                    @Override void showError(String message) { errors.add(message); }
                };
                dialog.setVisible(true);
            });
            await(() -> dialog.status.getText().equals("Empty folder"));
            answers.add("sub");
            edt(dialog::newFolder);
            await(() -> names().equals(List.of("sub")));

            // The server stores an upload after the client has sent it, so each upload is listed
            // anew once stored: Up at the root lists the root again.
            Path stored = dir.resolve("server/files/channel_" + channel.id + "/report.bin");
            File local = dir.resolve("report.bin").toFile();
            byte[] data = upload(local, stored, 1);
            assertEquals(List.of("sub", "report.bin"), names());
            // The same name again: the question comes, and a yes overwrites (the server refuses otherwise).
            data = upload(local, stored, 2, true);
            assertTrue(answers.isEmpty());

            File copy = dir.resolve("copy.bin").toFile();
            answers.add(copy);
            FileTransfer down = act(() -> { select("report.bin"); dialog.download(); });
            await(down::isDone);
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
            // A download that the server refuses leaves the existing local file as it was.
            FileTransfer refused = conn.downloadFile(channel.id, null, "/missing.bin", copy, null);
            await(refused::isDone);
            assertEquals(FileTransfer.State.FAILED, refused.getState());
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

            answers.add("renamed.bin");
            edt(() -> { select("report.bin"); dialog.rename(); });
            await(() -> names().equals(List.of("sub", "renamed.bin")));
            answers.add("sub/renamed.bin");
            edt(() -> { select("renamed.bin"); dialog.rename(); });
            await(() -> names().equals(List.of("sub")));

            edt(() -> { select("sub"); dialog.openSelected(); });
            await(() -> dialog.path.equals("/sub") && names().equals(List.of("renamed.bin")));
            answers.add(true);
            edt(() -> { select("renamed.bin"); dialog.delete(); });
            await(() -> dialog.status.getText().equals("Empty folder"));
            edt(dialog::up);
            await(() -> dialog.path.equals("/") && names().equals(List.of("sub")));

            File big = Files.write(dir.resolve("big.bin"), new byte[8 << 20]).toFile();
            answers.add(big);
            FileTransfer cancelled = act(() -> {
                dialog.upload();
                dialog.transferTable.setRowSelectionInterval(3, 3);
                dialog.cancelTransfer();
            });
            await(cancelled::isDone);
            assertEquals(FileTransfer.State.CANCELLED, cancelled.getState());
            assertEquals(List.of(), errors);
        } finally {
            if (dialog != null) edt(dialog::dispose);
            conn.disconnect();
            server.close();
        }
    }

    /**
     * Uploads {@code seed}'s random bytes from {@code local} with the given further answers, waits
     * until the server holds them, and lists the root again.
     */
    private byte[] upload(File local, Path stored, int seed, Object... moreAnswers) throws Exception {
        byte[] data = new byte[300_000];
        new Random(seed).nextBytes(data);
        Files.write(local.toPath(), data);
        answers.add(local);
        answers.addAll(List.of(moreAnswers));
        FileTransfer up = act(dialog::upload);
        await(up::isDone);
        assertEquals(FileTransfer.State.COMPLETED, up.getState());
        await(() -> stored.toFile().length() == data.length && Arrays.equals(data, read(stored)));
        edt(dialog::up);
        await(() -> dialog.status.getText().endsWith("entries"));
        return data;
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            return null;
        }
    }

    private List<String> names() {
        return dialog.files.stream().map(RemoteFile::getName).toList();
    }

    private void select(String name) {
        int row = names().indexOf(name);
        dialog.fileTable.setRowSelectionInterval(row, row);
    }

    /** Runs a user's action on the event thread and returns the transfer it started. */
    private FileTransfer act(Runnable action) throws Exception {
        AtomicReference<FileTransfer> started = new AtomicReference<>();
        edt(() -> {
            action.run();
            started.set(dialog.transfers.getLast());
        });
        return started.get();
    }

    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits up to 10 s for {@code condition}, read on the event thread; an error shown to the user fails at once. */
    private void await(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        boolean[] met = new boolean[1];
        while (System.currentTimeMillis() < end) {
            if (!errors.isEmpty()) fail("shown to the user: " + errors);
            edt(() -> met[0] = condition.get());
            if (met[0]) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
