/*
 * Loads a bitmap from a file path and turns a bitmap into PNG bytes for WeChat sharing.
 */
package com.velverel.plugin.weiXinUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers for WeChat sharing.
 */
public class Util {

    public static Bitmap getSDCardImg(String path) {
        // decodeFile returns null for a missing or undecodable image.
        return BitmapFactory.decodeFile(path);
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG ignores the quality value. Recycling comes only after compression, once the bytes
        // are in output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
