/*
 * Downloads one MMS attachment from the absolute URI held in the download info into a directory
 * derived from the attachment id, queued at high HTTP priority. The constructor prepares that
 * directory. onResponse streams the body into a ".temp" file and renames it to the final name,
 * after checking that both paths resolve inside the directory. onCompletion reports the outcome to
 * the optional listener, flagging HTTP 429 as rate limiting.
 */
package com.lorsatec.android.restapi.messaging;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.messages.MMSAttachmentDownloadInfo;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestRequestDownloadMMSAttachment extends RestRequest {
    private static final String TAG = "[RC]RestRequestDownloadMMSAttachment";
    private static final String TEMP_SUFFIX = ".temp";

    public interface MMSDownloadStatusListener{
        /**
         * success is true when getResult() is 0; rateLimited can only be true on failure.
         */
        void onDownloadComplete(MMSAttachmentDownloadInfo info, boolean success, boolean rateLimited);
    }

    private MMSAttachmentDownloadInfo mDownloadInfo;
    private MMSDownloadStatusListener mListener;
    private File destDirectory;

    public RestRequestDownloadMMSAttachment(MMSAttachmentDownloadInfo info, MMSDownloadStatusListener listener) {
        super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.ALL);
        this.mDownloadInfo = info;
        this.mListener = listener;

        // Created in the constructor so onResponse can write into it; an existing directory is
        // left as is.
        destDirectory = new File(FileUtils.getSubDirPath(String.valueOf(mDownloadInfo.getAttachmentId())));
        if(!destDirectory.exists()){
            destDirectory.mkdirs();
        }
    }

    @Override
    public void onCompletion(){
        if(mListener != null){
            if(getResult() == 0){
                mListener.onDownloadComplete(mDownloadInfo, true, false);
            }else{
                // HTTP 429: request rate limit exceeded
                mListener.onDownloadComplete(mDownloadInfo, false, getHttpCode() == 429);
            }
        }
    }

    @Override
    public void onResponse(Reader reader, InputStream inputStream, String requestUrl, String responseUrl, long headers, Header[] arr) throws IOException {

        Logger3.info(TAG, "onResponse()...");
        // With no body stream nothing is written, and onCompletion still reports from getResult
        // alone.
        if(inputStream != null){
            // Temporary file receives file as downloading completes, then is renamed to real file
            File tempFile = new File(destDirectory, mDownloadInfo.getFileName() + TEMP_SUFFIX);
            File destFile = new File(destDirectory, mDownloadInfo.getFileName());
            // Canonical paths resolve ".." and symbolic links, so a file name such as "../x" is
            // rejected with an IOException before any file is deleted or created.
            if(!isInsideDestDirectory(tempFile) || !isInsideDestDirectory(destFile)){
                throw new IOException("Attachment file name resolves outside of the attachment directory");
            }
            // Stale temp and earlier final files are removed so the rename lands on a free name.
            if(tempFile.exists()){
                tempFile.delete();
            }
            if(destFile.exists()){
                destFile.delete();
            }
            FileOutputStream resultFileOutputStream = new FileOutputStream(tempFile);
            boolean written = false;
            try {
                final byte[] buf=new byte[2048];
                int nRead;
                // Copies in 2048-byte chunks until read returns -1 at end of stream.
                while((nRead=inputStream.read(buf))!=-1){
                    resultFileOutputStream.write(buf, 0, nRead);
                }
                written = true;
            } finally {
                resultFileOutputStream.close();
                // If reading or writing throws, the partial temp file is deleted after closing and
                // the exception still propagates.
                if(!written){
                    tempFile.delete();
                }
            }
            // The final name appears only after the whole body has been written.
            tempFile.renameTo(destFile);
        }
    }

    private boolean isInsideDestDirectory(File file) throws IOException {
        // The trailing separator stops sibling prefixes from matching: base "/a/123/" rejects
        // "/a/1234/f" even though "/a/123" is its prefix.
        String basePath = destDirectory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    public String getURI() {
        return mDownloadInfo.getFileUri();
    }

    @Override
    public String getPath() {
        // attachment uri is full path
        return null;
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

}
