package com.talravik.ui;

import com.talravik.net.ChannelNode;
import com.talravik.net.TeamspeakConnection;
import com.talravik.net.filetransfer.FileTransfer;
import com.talravik.net.filetransfer.RemoteFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The file browser of one channel: the files and folders at a path, folders opened by double
 * click and left with "Up"; upload, download, new folder, rename (a name with a slash moves the
 * entry), delete, and this dialog's transfers with their progress and a cancel.
 *
 * <p>Network calls run on worker threads and their results come back on the event thread. The
 * questions to the user go through {@link #ask}, {@link #confirm}, {@link #chooseFile} and
 * {@link #showError}, so the actions can also be driven with given answers.
 */
public class FileBrowserDialog extends JDialog {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault());
    /** Folders first, then by name. */
    private static final Comparator<RemoteFile> ORDER = Comparator
            .comparing((RemoteFile f) -> !f.isDirectory())
            .thenComparing(RemoteFile::getName, String.CASE_INSENSITIVE_ORDER);

    private final TeamspeakConnection conn;
    private final ChannelNode channel;
    /** The plain channel password; the file commands take it unhashed. Empty for an open channel. */
    private String password = "";
    /** The folder shown, absolute inside the channel: "/" or e.g. "/docs/old", never with a trailing slash. */
    String path = "/";
    /** Counts the listings asked for, so that only the latest one is shown. */
    private int listings;

    /** Rows of the file table, in its order; touched on the event thread only. */
    final List<RemoteFile> files = new ArrayList<>();
    /** Rows of the transfer table, in its order; touched on the event thread only. */
    final List<FileTransfer> transfers = new ArrayList<>();

    private final AbstractTableModel fileModel = new AbstractTableModel() {
        @Override public int getRowCount() { return files.size(); }
        @Override public int getColumnCount() { return 3; }
        @Override public String getColumnName(int column) { return new String[] {"Name", "Size", "Date"}[column]; }
        @Override public Object getValueAt(int row, int column) {
            RemoteFile f = files.get(row);
            return switch (column) {
                case 0 -> f.getName();
                case 1 -> f.isDirectory() ? "Folder" : ConnectionInfoDialog.formatBytes(f.getSize());
                default -> DATE.format(Instant.ofEpochSecond(f.getLastModifiedEpochSec()));
            };
        }
    };

    private final AbstractTableModel transferModel = new AbstractTableModel() {
        @Override public int getRowCount() { return transfers.size(); }
        @Override public int getColumnCount() { return 3; }
        @Override public String getColumnName(int column) { return new String[] {"Transfer", "Progress", "State"}[column]; }
        @Override public Object getValueAt(int row, int column) {
            FileTransfer t = transfers.get(row);
            return switch (column) {
                case 0 -> (t.getDirection() == FileTransfer.Direction.UPLOAD ? "↑ " : "↓ ") + t.getRemoteName();
                case 1 -> t.getProgress();
                default -> t.getState() == FileTransfer.State.FAILED ? "Failed: " + t.getErrorMessage()
                        : t.getState().name().charAt(0) + t.getState().name().substring(1).toLowerCase(Locale.ROOT);
            };
        }
    };

    final JTable fileTable = new JTable(fileModel);
    final JTable transferTable = new JTable(transferModel);
    private final JLabel pathLabel = new JLabel(path);
    /** "Loading…", "Empty folder" or the number of entries, once the listing has come back. */
    final JLabel status = new JLabel();

    public FileBrowserDialog(Frame owner, TeamspeakConnection conn, ChannelNode channel) {
        // Non-modal, so the main window stays usable while files transfer.
        super(owner, "Files — " + channel.name, false);
        this.conn = conn;
        this.channel = channel;

        fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileTable.getColumnModel().getColumn(0).setPreferredWidth(260);
        fileTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) openSelected();
            }
        });
        transferTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        // One bar paints every row: 0.456 shows as 46 %.
        transferTable.getColumnModel().getColumn(1).setCellRenderer((table, value, selected, focused, row, column) -> {
            bar.setValue((int) Math.round((Double) value * 100));
            return bar;
        });

        JPanel top = new JPanel(new BorderLayout(8, 0));
        JButton up = new JButton("Up");
        up.addActionListener(e -> up());
        top.add(up, BorderLayout.WEST);
        top.add(pathLabel, BorderLayout.CENTER);
        top.add(status, BorderLayout.EAST);

        JScrollPane fileScroll = new JScrollPane(fileTable);
        fileScroll.setPreferredSize(new Dimension(540, 260));
        JScrollPane transferScroll = new JScrollPane(transferTable);
        transferScroll.setPreferredSize(new Dimension(540, 110));

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        addButton(buttons, "Upload…", this::upload);
        addButton(buttons, "Download…", this::download);
        addButton(buttons, "New folder…", this::newFolder);
        addButton(buttons, "Rename…", this::rename);
        addButton(buttons, "Delete", this::delete);
        buttons.add(Box.createHorizontalGlue());
        addButton(buttons, "Cancel transfer", this::cancelTransfer);
        addButton(buttons, "Close", this::dispose);

        JPanel south = new JPanel(new BorderLayout(0, 8));
        south.add(transferScroll, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(top, BorderLayout.NORTH);
        content.add(fileScroll, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);

        Dialogs.closeOnEscape(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) {
                // Asked once the window shows, so that cancelling the question closes it again.
                if (channel.hasPassword && (password = askPassword()) == null) {
                    dispose();
                } else {
                    refresh();
                }
            }
        });
        pack();
        setLocationRelativeTo(owner);
    }

    private void addButton(JPanel panel, String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        panel.add(b);
        panel.add(Box.createHorizontalStrut(4));
    }

    // --- actions ------------------------------------------------------------

    /** Opens the selected folder (a double click). */
    void openSelected() {
        RemoteFile f = selected();
        if (f != null && f.isDirectory()) go(join(path, f.getName()));
    }

    /** Leaves the folder for its parent; at the root the root is listed again. */
    void up() {
        go(parent(path));
    }

    /**
     * Uploads a chosen local file under its own name into the folder shown. When the listing
     * already holds that name, the user is asked first and a yes overwrites it.
     */
    void upload() {
        File source = chooseFile(null);
        if (source == null) return;
        String name = source.getName();
        boolean exists = files.stream().anyMatch(f -> f.getName().equals(name));
        if (exists && !confirm(name + " already exists. Overwrite?")) return;
        track(conn.uploadFile(channel.id, password, join(path, name), source, exists, listener()));
    }

    /** Downloads the selected file to a chosen local file, asking before replacing one. */
    void download() {
        RemoteFile f = selected();
        if (f == null || f.isDirectory()) return;
        File target = chooseFile(f.getName());
        if (target == null) return;
        if (target.exists() && !confirm(target.getName() + " already exists. Overwrite?")) return;
        track(conn.downloadFile(channel.id, password, join(path, f.getName()), target, listener()));
    }

    void newFolder() {
        String name = ask("Name of the new folder:", "");
        if (name == null || name.isBlank()) return;
        String dir = join(path, name.trim());
        run("Could not create " + dir, () -> conn.createDirectory(channel.id, password, dir));
    }

    /** Renames the selected entry; a new name such as {@code folder/name} or {@code /name} moves it. */
    void rename() {
        RemoteFile f = selected();
        if (f == null) return;
        String name = ask("New name (folder/name moves it):", f.getName());
        if (name == null || name.isBlank() || name.trim().equals(f.getName())) return;
        String from = join(path, f.getName());
        String to = join(path, name.trim());
        run("Could not rename " + f.getName(), () -> conn.renameFile(channel.id, password, from, to));
    }

    void delete() {
        RemoteFile f = selected();
        if (f == null || !confirm(f.isDirectory() ? "Delete the folder " + f.getName() + " and everything in it?"
                : "Delete " + f.getName() + "?")) return;
        String target = join(path, f.getName());
        run("Could not delete " + f.getName(), () -> conn.deleteFile(channel.id, password, target));
    }

    /** Cancels the selected transfer; a finished one stays as it is. */
    void cancelTransfer() {
        int row = transferTable.getSelectedRow();
        if (row >= 0) transfers.get(row).cancel();
    }

    // --- listing and workers ------------------------------------------------

    private void go(String folder) {
        // The old rows go at once, so no action works on a name of the folder left.
        path = folder;
        files.clear();
        fileModel.fireTableDataChanged();
        refresh();
    }

    /** Lists the folder shown again, off the event thread. An empty folder comes back as no rows. */
    private void refresh() {
        String at = path;
        int asked = ++listings;
        pathLabel.setText(at);
        status.setText("Loading…");
        new Thread(() -> {
            try {
                List<RemoteFile> list = conn.listFiles(channel.id, password, at);
                list.sort(ORDER);
                SwingUtilities.invokeLater(() -> show(asked, list));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    if (asked == listings) status.setText("");
                    error("Could not list " + at, e);
                });
            }
        }, "ts3j-files").start();
    }

    private void show(int asked, List<RemoteFile> list) {
        // Only the latest listing is shown; an older one, of this or a folder left, is dropped.
        if (asked != listings) return;
        files.clear();
        files.addAll(list);
        fileModel.fireTableDataChanged();
        status.setText(list.isEmpty() ? "Empty folder" : list.size() + (list.size() == 1 ? " entry" : " entries"));
    }

    /** A file command for {@link #run}. */
    private interface Call {
        void run() throws Exception;
    }

    /** Runs {@code call} on a worker thread, then lists the folder again or shows the failure. */
    private void run(String what, Call call) {
        new Thread(() -> {
            try {
                call.run();
                SwingUtilities.invokeLater(this::refresh);
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> error(what, e));
            }
        }, "ts3j-files").start();
    }

    private void track(FileTransfer transfer) {
        transfers.add(transfer);
        transferModel.fireTableRowsInserted(transfers.size() - 1, transfers.size() - 1);
    }

    private FileTransfer.Listener listener() {
        return t -> {
            // The state is read on the transfer thread: only the one call that ends the transfer
            // sees it finished, however late the event thread runs the update.
            FileTransfer.State state = t.getState();
            SwingUtilities.invokeLater(() -> {
                int row = transfers.indexOf(t);
                transferModel.fireTableRowsUpdated(row, row);
                if (state == FileTransfer.State.FAILED) {
                    showError("Transfer of " + t.getRemoteName() + " failed:\n" + t.getErrorMessage());
                } else if (state == FileTransfer.State.COMPLETED && t.getDirection() == FileTransfer.Direction.UPLOAD) {
                    refresh();
                }
            });
        };
    }

    private RemoteFile selected() {
        int row = fileTable.getSelectedRow();
        return row < 0 ? null : files.get(row);
    }

    /** {@code name} inside {@code folder}; a name starting with "/" is already absolute. "/a" and "b/c" give "/a/b/c". */
    private static String join(String folder, String name) {
        if (name.startsWith("/")) return name;
        return (folder.endsWith("/") ? folder : folder + "/") + name;
    }

    /** The folder that holds {@code path}: "/a/b" gives "/a", "/a" gives "/", and "/" is its own parent. */
    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    // --- questions to the user ----------------------------------------------

    /** A line of text from the user, or null when cancelled. */
    String ask(String message, String initial) {
        return JOptionPane.showInputDialog(this, message, initial);
    }

    boolean confirm(String message) {
        return JOptionPane.showConfirmDialog(this, message, getTitle(), JOptionPane.YES_NO_OPTION)
                == JOptionPane.YES_OPTION;
    }

    /** A local file to upload ({@code saveAs} null) or to save a download as; null when cancelled. */
    File chooseFile(String saveAs) {
        JFileChooser chooser = new JFileChooser();
        if (saveAs != null) chooser.setSelectedFile(new File(saveAs));
        int answer = saveAs == null ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this);
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    void showError(String message) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    private void error(String what, Exception e) {
        // Some exceptions carry no message, so the exception's toString is shown instead.
        showError(what + ":\n" + (e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    /** The channel's password, or null when the user cancels. */
    private String askPassword() {
        JPasswordField field = new JPasswordField(16);
        int answer = JOptionPane.showConfirmDialog(this, new Object[] {"Password of " + channel.name + ":", field},
                getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
    }
}
