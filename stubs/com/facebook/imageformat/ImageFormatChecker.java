// Stand-in for Fresco's ImageFormatChecker: tells the format from an image's first bytes, leaving
// a stream that supports mark/reset where it was.
package com.facebook.imageformat;

import java.io.IOException;
import java.io.InputStream;

public class ImageFormatChecker {
    private static final ImageFormat JPEG = new ImageFormat("JPEG", "jpeg");
    private static final ImageFormat PNG = new ImageFormat("PNG", "png");
    private static final ImageFormat GIF = new ImageFormat("GIF", "gif");
    private static final ImageFormat BMP = new ImageFormat("BMP", "bmp");
    /**
     * One WebP constant covers every WebP file, whereas Fresco tells simple, lossless, extended
     * and animated WebP apart; ICO files come out UNKNOWN here.
     */
    private static final ImageFormat WEBP = new ImageFormat("WEBP", "webp");

    public static ImageFormat getImageFormat(InputStream is) throws IOException {
        byte[] header = new byte[12];
        int n;
        if (is.markSupported()) {
            is.mark(header.length);
            try {
                n = read(is, header);
            } finally {
                is.reset();
            }
        } else {
            n = read(is, header);
        }
        if (n >= 3 && (header[0] & 0xff) == 0xFF && (header[1] & 0xff) == 0xD8 && (header[2] & 0xff) == 0xFF) {
            return JPEG;
        }
        if (n >= 8 && (header[0] & 0xff) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
            return PNG;
        }
        if (n >= 6 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8') {
            return GIF;
        }
        if (n >= 2 && header[0] == 'B' && header[1] == 'M') {
            return BMP;
        }
        if (n >= 12 && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P') {
            return WEBP;
        }
        return ImageFormat.UNKNOWN;
    }

    private static int read(InputStream is, byte[] header) throws IOException {
        int n = 0;
        int r;
        while (n < header.length && (r = is.read(header, n, header.length - n)) > 0) {
            n += r;
        }
        return n;
    }
}
