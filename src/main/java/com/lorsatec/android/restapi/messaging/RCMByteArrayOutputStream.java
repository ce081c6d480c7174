package com.lorsatec.android.restapi.messaging;

import com.lorsatec.android.logging.Logger3;

import java.io.ByteArrayOutputStream;

public class RCMByteArrayOutputStream extends ByteArrayOutputStream {
    private static final String LOG_TAG = "[RC]ByteArrayOutputStream";

    public RCMByteArrayOutputStream(int capacity) {
        super(capacity);
        Logger3.verbose(LOG_TAG, "Initialize RCMByteArrayOutputStream...");
    }

    // Returns the internal buffer without copying; only the first size() bytes are valid.
    @Override
    public synchronized byte[] toByteArray() {
        return buf;
    }
}
