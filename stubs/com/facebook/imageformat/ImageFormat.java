// Stand-in for Fresco's ImageFormat: a format's name and file extension.
package com.facebook.imageformat;

public class ImageFormat {
    public static final ImageFormat UNKNOWN = new ImageFormat("UNKNOWN", null);

    private final String name;
    private final String fileExtension;

    public ImageFormat(String name, String fileExtension) {
        this.name = name;
        this.fileExtension = fileExtension;
    }

    /**
     * This throws for UNKNOWN, whereas Fresco's getter returns null.
     */
    public String getFileExtension() {
        if (fileExtension == null) {
            throw new UnsupportedOperationException("Unknown image format " + name);
        }
        return fileExtension;
    }

    @Override
    public String toString() {
        return name;
    }
}
