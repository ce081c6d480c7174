// Stand-in for RadaeePDF's PDFFileStream: the file a Document reads.
package com.radaee.pdf.utils;

import java.io.File;

public class PDFFileStream {
    private File file;

    public boolean open(String path) {
        file = path == null ? null : new File(path);
        return file != null && file.canRead();
    }

    public void close() {
        file = null;
    }

    public File getFile() {
        return file;
    }
}
