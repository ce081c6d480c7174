/*
 * Describes each supported fax attachment type by a numeric id, extension, file signature, MIME
 * type and icon drawable, and derives lookups from that list. A static block copies every enum
 * constant into id-keyed tables when the class loads. It also builds a signature-to-extension map
 * for the constants that have a usable signature. getFileTypeId turns a file name into a type id
 * by matching its lowercased extension against the constants, falling back to the fax_default id
 * 0. getExtension only splits the name and keeps its case.
 */
package com.ixlevan.android.faxout;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixlevan.android.R;

import java.util.HashMap;

public class FaxFileTypes {
    /**
     * The three id-keyed tables hold one entry per constant; ids run 0 to 40 with no repeats, so
     * no put overwrites another.
     */
    public static SparseArray<String> mimeTypes = new SparseArray<String>();
    public static SparseIntArray  iconResources = new SparseIntArray();
    public static SparseArray<String> extensions = new SparseArray<String>();
    /**
     * Keys are the signature strings exactly as written in the enum.
     */
    public static HashMap<String, String> signatureToExtension = new HashMap<String, String>();
    
    static {
        // Fills the tables at class load, before any static method here can read them.
        for (FaxFileType type : FaxFileType.values()) {
            mimeTypes.put(type.getId(), type.getMimeType());
            iconResources.put(type.getId(), type.getIconResource());
            extensions.put(type.getId(), type.getExtension());
            // "00000000" marks a type without a known file signature
            if ( !"00000000".equalsIgnoreCase(type.getSignature()) && !TextUtils.isEmpty(type.getSignature())) {
                // tif and tiff share a signature; values() runs in declaration order, so tiff is
                // put last and that key maps to "tiff".
                signatureToExtension.put(type.getSignature(), type.getExtension());
            }
        }
    }
    
    /**
     * Returns the text after the last dot, or the input unchanged when there is no dot or the dot
     * ends the name: "Scan.PDF" gives "PDF", "notes." gives "notes.", "readme" gives "readme" and
     * null gives null.
     */
    public static String getExtension(String filename) {
        String ext = filename;
        if (filename != null && filename.length() > 0) {
            int i = filename.lastIndexOf('.');

            // i == length - 1 means a trailing dot, with nothing after it to return.
            if (i > -1 && i < filename.length() - 1) {
                ext = filename.substring(i + 1);
            }
        }
        return ext;
    }
    
    /**
     * Uses the same last-dot split, then lowercases. "Scan.PDF" yields "pdf" and id 21. "a.tar.gz"
     * yields "gz", matches nothing and gives 0. "notes." or null give 0 without any scan.
     */
    public static int getFileTypeId(String name) {
        // Stays empty unless a non-final dot is found; an empty value routes to the default id
        // below.
        String ext = "";
        if (name != null && name.length() > 0) {
            int i = name.lastIndexOf('.');

            if (i > -1 && i < name.length() - 1) {
                ext = name.substring(i + 1);
            }
        }
        if (!TextUtils.isEmpty(ext)) {
            String lowercase = ext.toLowerCase();

            for (FaxFileType type : FaxFileType.values()) {
                // fax_default's empty extension can never match here because ext is non-empty;
                // extensions are distinct, so at most one constant matches.
                if(type.getExtension().equals(lowercase)) {
                    return type.getId();
                }
            }
            return FaxFileType.fax_default.getId();
        } else {
            return FaxFileType.fax_default.getId();
        }
    }
    
    /**
     * Each constant pairs an id with its lookups; tif/tiff and jpeg/jpg share a MIME type but keep
     * separate ids and icons.
     */
    public enum FaxFileType {
        fax_default(0, "", "00000000", "application/octet-stream", R.drawable.icon_fax_file_default),
        bmp(1, "bmp", "424D", "image/bmp", R.drawable.icon_fax_file_bmp),
        c(2, "c", "00000000", "text/plain", R.drawable.icon_fax_file_c),
        cpp(3, "cpp", "00000000", "text/plain", R.drawable.icon_fax_file_cpp),
        csv(4, "csv", "00000000", "text/csv", R.drawable.icon_fax_file_csv),
        doc(5, "doc", "00000000", "application/msword", R.drawable.icon_fax_file_doc),
        docm(6, "docm", "00000000", "application/vnd.ms-word.document.macroenabled.12", R.drawable.icon_fax_file_docm),
        docx(7, "docx", "00000000", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.icon_fax_file_docx),
        dot(8, "dot", "00000000", "application/msword", R.drawable.icon_fax_file_dot),
        xml(9, "xml", "3C3F786D6C", "application/xml", R.drawable.icon_fax_file_xml),
        wpd(10, "wpd", "FF575043", "application/vnd.wordperfect", R.drawable.icon_fax_file_wpd),
        err(11, "err", "00000000", "text/plain" , R.drawable.icon_fax_file_err),
        gif(12, "gif", "47494638", "image/gif", R.drawable.icon_fax_file_gif),
        h(13, "h", "00000000", "text/plain", R.drawable.icon_fax_file_h),
        hpp(14, "hpp", "00000000", "text/plain", R.drawable.icon_fax_file_hpp),
        htm(15, "htm", "00000000", "text/html", R.drawable.icon_fax_file_htm),
        html(16, "html", "68746D6C3E", "text/html", R.drawable.icon_fax_file_html),
        jpeg(17, "jpeg", "", "image/jpeg", R.drawable.icon_fax_file_jpeg),
        jpg(18, "jpg", "FFD8FF", "image/jpeg", R.drawable.icon_fax_file_jpg),
        log(19, "log", "00000000", "text/plain", R.drawable.icon_fax_file_log),
        pcx(20, "pcx", "0A0501", "image/x-pcx", R.drawable.icon_fax_file_pcx),
        pdf(21, "pdf", "255044462D312E", "application/pdf", R.drawable.icon_fax_file_pdf),
        png(22, "png", "89504E47", "image/png", R.drawable.icon_fax_file_png),
        ppt(23, "ppt", "00000000", "application/vnd.ms-powerpoint", R.drawable.icon_fax_file_ppt),
        pptm(24, "pptm", "00000000", "application/vnd.ms-powerpoint.presentation.macroenabled.12", R.drawable.icon_fax_file_pptm),
        pptx(25, "pptx", "00000000", "application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.icon_fax_file_pptx),
        psd(26, "psd", "38425053", "image/vnd.adobe.photoshop", R.drawable.icon_fax_file_psd),
        pub(27, "pub", "00000000", "application/x-mspublisher", R.drawable.icon_fax_file_pub),
        rtf(28, "rtf", "7B5C727466", "application/rtf", R.drawable.icon_fax_file_rtf),
        tga(29, "tga", "00000000", "image/x-tga", R.drawable.icon_fax_file_tga),
        tif(30, "tif", "49492A00", "image/tiff", R.drawable.icon_fax_file_tif),
        tiff(31, "tiff", "49492A00", "image/tiff", R.drawable.icon_fax_file_tiff),
        txt(32, "txt", "00000000", "text/plain", R.drawable.icon_fax_file_txt),
        vsd(33, "vsd", "00000000", "application/vnd.visio", R.drawable.icon_fax_file_vsd),
        vsdx(34, "vsdx", "00000000", "application/vnd.visio", R.drawable.icon_fax_file_vsdx),
        wps(35, "wps", "00000000", "application/vnd.ms-works", R.drawable.icon_fax_file_wps),
        wri(36, "wri", "00000000", "application/x-mswrite", R.drawable.icon_fax_file_wri),
        xls(37, "xls", "00000000", "application/vnd.ms-excel", R.drawable.icon_fax_file_xls),
        xlsb(38, "xlsb", "00000000", "application/vnd.ms-excel.sheet.binary.macroenabled.12", R.drawable.icon_fax_file_xlsb),
        xlsm(39, "xlsm", "00000000", "application/vnd.ms-excel.sheet.macroenabled.12", R.drawable.icon_fax_file_xlsm),
        xlsx(40, "xlsx", "00000000", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.icon_fax_file_xlsx);
        
        private int id;
        private String mimeType;
        private String extension;
        private int iconResource;
        private String signature;
        
        /**
         * Arguments come in the order id, extension, signature, MIME type, icon, matching each
         * constant's list.
         */
        FaxFileType(int id, String extension, String signature, String mimeType, int iconResource) {
            this.id = id;
            this.extension = extension;
            this.signature = signature;
            this.mimeType = mimeType;
            this.iconResource = iconResource;
        }

        public int getId() {
            return id;
        }
        
        public String getExtension() {
            return extension;
        }

        public String getMimeType() {
            return mimeType;
        }

        public int getIconResource() {
            return iconResource;
        }
        
        public String getSignature() {
            return signature;
        }
    }
}
