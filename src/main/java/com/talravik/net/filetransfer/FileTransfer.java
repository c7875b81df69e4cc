package com.talravik.net.filetransfer;

import java.io.File;

/**
 * State object for one file transfer, mutated by {@link FileTransferManager}
 * and observed by the UI. The transfer itself runs on a background thread;
 * progress and state changes are pushed to the {@link Listener}.
 */
public final class FileTransfer {

    public enum Direction { UPLOAD, DOWNLOAD }

    public enum State { PENDING, ACTIVE, COMPLETED, FAILED, CANCELLED }

    /** Invoked (on the transfer thread) whenever progress or state changes. */
    public interface Listener {
        void onTransferChanged(FileTransfer transfer);
    }

    private final Direction direction;
    private final int channelId;
    private final String remoteName;   // display name, e.g. "icon.png"
    private final File localFile;
    private final Listener listener;

    /**
     * Volatile because the worker thread writes these fields while UI threads read them through
     * the getters without locking.
     */
    private volatile long totalBytes;        // updated once the server reports the size
    private volatile long transferredBytes;
    private volatile State state = State.PENDING;
    private volatile String errorMessage;
    private volatile boolean cancelRequested;
    /**
     * Set when the manager creates the object, before negotiation, so the average speed includes
     * negotiation time.
     */
    private final long startedAtMs = System.currentTimeMillis();
    private volatile long finishedAtMs;

    FileTransfer(Direction direction, int channelId, String remoteName, File localFile,
                 long totalBytes, Listener listener) {
        this.direction = direction;
        this.channelId = channelId;
        this.remoteName = remoteName;
        this.localFile = localFile;
        this.totalBytes = totalBytes;
        this.listener = listener;
    }

    // --- Getters ------------------------------------------------------------

    public Direction getDirection() { return direction; }
    public int getChannelId() { return channelId; }
    public String getRemoteName() { return remoteName; }
    public File getLocalFile() { return localFile; }
    public long getTotalBytes() { return totalBytes; }
    public long getTransferredBytes() { return transferredBytes; }
    public State getState() { return state; }
    public String getErrorMessage() { return errorMessage; }

    /**
     * Every mark method that ends the transfer writes finishedAtMs before the volatile state, so a
     * reader that sees a terminal state also sees its finish time.
     */
    public boolean isDone() {
        State s = state;
        return s == State.COMPLETED || s == State.FAILED || s == State.CANCELLED;
    }

    /** 0.0 – 1.0. Unknown totals report 0 (or 1.0 once completed). */
    public double getProgress() {
        // Read once so that the check and the division use the same value.
        long total = totalBytes;
        if (total <= 0) {
            // A zero or unknown (-1) total, as with an empty file, reports 1.0 only after
            // COMPLETED.
            return state == State.COMPLETED ? 1.0 : 0.0;
        }
        double p = (double) transferredBytes / total;
        // Clamped to 0..1; for example, 150 bytes of a 100-byte total reports 1.0.
        return p < 0 ? 0 : (p > 1 ? 1 : p);
    }

    /** Average throughput in bytes/second since the transfer started. */
    public double getAverageSpeed() {
        long end = isDone() ? finishedAtMs : System.currentTimeMillis();
        // At least 1 ms, to avoid dividing by zero. For example, 5000 bytes over 2000 ms gives
        // 2500 B/s.
        long elapsed = Math.max(1, end - startedAtMs);
        return transferredBytes * 1000.0 / elapsed;
    }

    // --- Control ------------------------------------------------------------

    /** Request cancellation; the worker thread aborts at the next buffer boundary. */
    public void cancel() {
        // Only sets a flag. The state changes when the worker checks it before its next read, and
        // a transfer whose copy loop has already ended completes normally.
        this.cancelRequested = true;
    }

    boolean isCancelRequested() {
        return cancelRequested;
    }

    // --- Mutations (package-private; called by FileTransferManager) ---------

    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Each transfer is written by a single worker thread, so this read-modify-write has no
     * competing writer.
     */
    void addTransferred(long delta) {
        this.transferredBytes += delta;
        fireChanged();
    }

    void markActive() {
        this.state = State.ACTIVE;
        fireChanged();
    }

    void markCompleted() {
        this.finishedAtMs = System.currentTimeMillis();
        this.state = State.COMPLETED;
        fireChanged();
    }

    void markCancelled() {
        this.finishedAtMs = System.currentTimeMillis();
        this.state = State.CANCELLED;
        fireChanged();
    }

    void markFailed(String message) {
        // The message is written before the state, so anyone who sees FAILED can read the message.
        this.finishedAtMs = System.currentTimeMillis();
        this.errorMessage = message;
        this.state = State.FAILED;
        fireChanged();
    }

    /**
     * Runs synchronously on the worker and fires once per buffer, so a slow listener slows the
     * transfer.
     */
    private void fireChanged() {
        if (listener != null) {
            listener.onTransferChanged(this);
        }
    }
}
