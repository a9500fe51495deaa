package com.syvonix.uniplugins_mopsdk.module.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;

public class MopUtils {
    /**
     * True for null or empty text.
     */
    public static boolean isNULL(Object value) {
        return value == null || "".equals(value);
    }

    /**
     * The key's #RRGGBB or #AARRGGBB text as a colour.
     */
    public static Integer transformStringToColor(JSONObject object, String key) {
        return Color.parseColor(object.getString(key));
    }

    /**
     * The bitmap's PNG bytes as Base64 text.
     */
    public static String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
