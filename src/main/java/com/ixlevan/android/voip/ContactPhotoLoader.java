/*
 * Loads contact photos on one background thread and shows them in image views on the thread that
 * built the loader. loadPhoto wraps a contact id and a target view in a PhotoRequest and queues a
 * FetchTask. The task reads the contact's photo stream from the contacts provider, records the
 * bytes and the contact Uri on the request, and posts it as message 1 to the handler, which
 * displays the image from the Uri at the requested size. release() shuts down the executor and the
 * handler; loadPhoto uses the executor, so it must not be called after release().
 */
package com.ixlevan.android.voip;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ContactPhotoLoader {
    private static final String LOG_TAG = "[AC]ContactPhotoLoader";

    private ExecutorService executor;

    /**
     * Carries one request from the caller to the worker thread and back through the handler. The
     * worker fills in photoBytes and photoUri.
     */
    private class PhotoRequest {
        public byte[] photoBytes;
        public Uri photoUri;
        public Long contactId;
        public SimpleDraweeView target;
        public int width;
        public int height;

        public PhotoRequest(Long _contactId, SimpleDraweeView _target, int _width, int _height) {
            contactId = _contactId;
            target = _target;
            width = _width;
            height = _height;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that constructs the loader. It is volatile because the worker thread reads it while
     * release() may set it to null.
     */
    private volatile Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PhotoRequest pr = (PhotoRequest) msg.obj;
                // A request whose photo bytes are null, from a negative contact id or a failed
                // read, is dropped without touching the view.
                if (pr == null || pr.target == null || pr.photoBytes == null) {
                    return;
                }
                try {
                    BitmapUtils.displayImage(pr.target.getContext(), pr.target, pr.photoUri, pr.width, pr.height);
                    // Fields are cleared after display so the request no longer holds on to the
                    // view.
                    pr.target = null;
                    pr.photoBytes = null;
                    pr.contactId = null;
                } catch (Throwable th) {
                    Logger3.errorWithStack(LOG_TAG, "assigning image to target view", th);
                }
            }
        }
    };

    public ContactPhotoLoader() {
        // With a single thread, requests are fetched one at a time in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
    }

    public void release() {
        if (executor != null) {
            // shutdownNow interrupts the running task. FetchTask checks the interrupt flag before
            // and after reading, so it exits without posting.
            executor.shutdownNow();
            executor = null;
        }
        if (handler != null) {
            // Drops photos that were already fetched but not yet shown.
            handler.removeMessages(1);
            handler = null;
        }
        System.gc();
    }

    public void loadPhoto(Long id, SimpleDraweeView target, int width, int height) {
        if (target != null) {
            FetchTask task = new FetchTask(new PhotoRequest(id, target, width, height));
            executor.execute(task);
        }
    }

    private class FetchTask implements Runnable {

        private PhotoRequest request;

        public FetchTask(PhotoRequest pr) {
            request = pr;
        }

        @Override
        public void run() {
            if (Thread.interrupted()) {
                return;
            }

            byte[] photoBytes = null;
            Uri photoUri = null;
            // A negative id skips the provider, so bytes and Uri stay null and the handler ignores
            // the posted request.
            if (request.contactId >= 0) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, request.contactId);
                InputStream photoStream = openPhotoStream(contactUri);
                if (photoStream == null) {
                    Logger3.error(LOG_TAG, "fetch image error");
                    return;
                }
                try {
                    photoBytes = readAllBytes(photoStream);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        photoStream.close();
                    } catch (IOException ignored) {
                    }
                }

                if (Thread.interrupted()) {
                    return;
                }
                photoUri = contactUri;
            }

            request.photoBytes = photoBytes;
            request.photoUri = photoUri;

            // Read once into a local so a concurrent release() cannot null the field between the
            // check and the send.
            Handler h = handler;
            if (h != null) {
                h.sendMessage(h.obtainMessage(1, request));
            }
        }
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        // Reads in chunks of up to 4096 bytes until end of stream. For example, a 10,000-byte
        // photo needs at least three reads.
        while ((r = inputStream.read(buf)) != -1) {
            bos.write(buf, 0, r);
        }
        return bos.toByteArray();
    }

    private InputStream openPhotoStream(Uri contactUri) {
        InputStream photoStream = null;
        try {
            // The final true asks for the high-resolution photo. If an exception is thrown, null
            // is returned, and the caller logs that and abandons the request.
            photoStream = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(
                    IxleVanApp.getAppContext().getContentResolver(), contactUri, true // if high res
            );
        } catch (Exception ex) {
        }
        return photoStream;
    }
}
