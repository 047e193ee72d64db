/*
 * Decodes an image file at reduced size. A bounds-only pass reads the dimensions, then the sample
 * size is chosen and the file is decoded a second time. Zero or negative bounds mean the file
 * could not be read, and null is returned.
 */
package com.xinlan.imageeditlibrary.editimage.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 位图工具类
 */
public class BitmapUtils {

    /**
     * 按最大宽高降采样解码图片文件，无法解码时返回 null
     */
    public static Bitmap getSampledBitmap(String filePath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // The sample size doubles until the decoded picture fits inside both limits.
        int sampleSize = 1;
        // For 4000x3000 into 1080x1920, 2 leaves 2000 > 1080, and 4 gives 1000x750, which fits.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
