/*
 * Wraps an output stream and reports progress after every write. Each write is forwarded first,
 * and only then is the running byte count passed to the listener along with the size given at
 * construction.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {
    private OutputStream out;
    private Listener listener;
    private long written;

    public ProgressOutputStream(long size, OutputStream out, Listener listener) {
        this.out = out;
        this.listener = listener;
        this.written = 0;
        this.total = size;
    }

    private long total;

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        out.write(buffer, offset, count);
        reportProgress(count);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        reportProgress(buffer.length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        reportProgress(1);
    }

    /**
     * The count is added only after the delegate write returns, so a write that throws is never
     * counted. Example: with size 5096, writes of 4096 and then 1000 bytes report (4096, 5096) and
     * then (5096, 5096). The count is not limited by total.
     */
    private void reportProgress(int count) {
        written += count;
        listener.onProgress(written, total);
    }

    public interface Listener {
        public void onProgress(long written, long total);
    }
}
