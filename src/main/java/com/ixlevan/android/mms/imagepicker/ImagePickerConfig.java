package com.ixlevan.android.mms.imagepicker;

import com.ixlevan.android.mms.models.ImageItem;

import java.util.ArrayList;

/**
 * Configuration of {@link ImagePickerActivity}
 */
public class ImagePickerConfig {

    /**
     * Static and mutable. The picker overwrites these from launch extras, and they keep those
     * values across launches in one process.
     */
    public static int maxImageNumber = 9;
    public static boolean showCamera = false;

    /**
     * Marker item for the camera tile, identified by id -1 and its fixed path.
     */
    public static final ImageItem cameraItem = new ImageItem(-1L,
            "",
            "/CAMERA/CAMERA",
            System.currentTimeMillis());

    public static ArrayList<String> selectedImages = new ArrayList<>();


    /**
     * the min image size, read from the intent starting the picker
     */
    public static int minImageSize = -1;
}
