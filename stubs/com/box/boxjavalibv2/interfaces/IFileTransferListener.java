// Stand-in for the Box Java SDK's IFileTransferListener: told how a download goes.
package com.box.boxjavalibv2.interfaces;

import java.io.IOException;

public interface IFileTransferListener {
    void onComplete(boolean status);

    void onCanceled();

    void onProgress(long bytes);

    void onIOException(IOException e);
}
