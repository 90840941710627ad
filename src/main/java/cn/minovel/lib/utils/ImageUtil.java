/*
 * Bitmap helpers. readPictureDegree maps a file's EXIF orientation to a rotation angle,
 * rotaintBitmap turns a bitmap by that angle, bitmap2Bytes encodes it as PNG and toCircleBitmap
 * crops it to a centred circle. The three bitmap methods return null, or the input itself, for a
 * null bitmap, and none recycles the bitmap it was given.
 */
package cn.minovel.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;

import cn.minovel.lib.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片处理工具
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * 逻辑描述: 读取图片 EXIF 中的旋转角度
     *
     * @return 0, 90, 180 或 270
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag defaults to normal; mirrored or other orientation values fall to the
            // default case and give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // An unreadable file is logged and treated as unrotated, so the result stays 0.
            Logger.e(TAG, "readPictureDegree exception", e);
        }
        return degree;
    }

    /**
     * 逻辑描述: 按角度旋转图片
     */
    public static Bitmap rotaintBitmap(int degree, Bitmap bitmap) {
        // Angle 0 hands back the same object, so callers can't assume they got a new bitmap.
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter true smooths the resampling; for 90 or 270 the result's width and height swap,
        // e.g. 400x300 becomes 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 逻辑描述: 图片转为 PNG 字节
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * 逻辑描述: 把图片裁成圆形, 返回新的图片
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The shorter side sets the size, so a 400x300 bitmap gives a 300x300 circle.
        int size = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Starts fully transparent so pixels outside the circle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps bitmap pixels only where the circle was drawn, using the circle as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Offsets centre the source: for 400x300, x is (300-400)/2 = -50 and y is 0, cropping 50
        // px from each side.
        canvas.drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, paint);
        return output;
    }
}
