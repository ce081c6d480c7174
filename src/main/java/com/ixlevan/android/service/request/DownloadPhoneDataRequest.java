/*
 * Sets the Accept type to any media type and replaces JSON parsing with a byte copy of the body
 * stream into mFile. As a result, getResponseData stays null and onSuccess receives null.
 */
package com.ixlevan.android.service.request;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Downloads the phone data file: the response body is written to the given file.
 */
public class DownloadPhoneDataRequest<T> extends RcRestRequest<T> {

    private final File mFile;

    public DownloadPhoneDataRequest(int pathResId, Type type, HttpMethod method, String logTag, File file) {
        super(pathResId, type, method, logTag);
        mFile = file;
    }

    @Override
    public String getAcceptType() {
        return "*/*";
    }

    @Override
    public void onResponse(Reader reader, InputStream stream, String contentType, String contentEncoding,
                           long contentLength, Header[] headers) throws IOException {
        // FileOutputStream truncates an existing file. The finally block closes it even when a
        // read or write throws, and the IOException still reaches the caller.
        OutputStream out = new FileOutputStream(mFile);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
