/*
 * Fixed table of ten preference keys, one per keypad digit. MainActivity reads it to build one
 * photo setting per key.
 */
package com.smart.mobile.lin.util;

/**
 * Preference keys holding the photo path of each keypad digit; the index is the digit.
 */
public class ImageKeys {
    public static final String[] KEYS = new String[]{"key_image_0", "key_image_1", "key_image_2",
            "key_image_3", "key_image_4", "key_image_5", "key_image_6", "key_image_7",
            "key_image_8", "key_image_9"};
}
