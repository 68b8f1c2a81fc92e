/*
 * Converts bitmaps into the square model inputs. One method stretches the bitmap to a square float
 * buffer; the other letterboxes it while keeping its aspect ratio.
 */
package help.miaomiao.catdetect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageUtils {

    /**
     * Stretches to inputSize x inputSize without keeping the aspect ratio and writes interleaved
     * R, G, B floats in 0..1, in native byte order. The buffer is rewound so it can be read from
     * the start.
     */
    public static ByteBuffer bitmapToByteBuffer(Bitmap bitmap, int inputSize) {
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true);
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * inputSize * inputSize * 3);
        byteBuffer.order(ByteOrder.nativeOrder());
        int[] intValues = new int[inputSize * inputSize];
        resized.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);
        for (int pixelValue : intValues) {
            byteBuffer.putFloat(((pixelValue >> 16) & 0xFF) / 255.0f);
            byteBuffer.putFloat(((pixelValue >> 8) & 0xFF) / 255.0f);
            byteBuffer.putFloat((pixelValue & 0xFF) / 255.0f);
        }
        // createScaledBitmap can return the source itself when no scaling is needed, so the input
        // is only recycled when it is a separate copy.
        if (resized != bitmap) resized.recycle();
        ((Buffer) byteBuffer).rewind();
        return byteBuffer;
    }

    /**
     * Scales the longer side to targetSize and centers the image on black. For 1280x720 at 640 the
     * 640x360 image is drawn at y = 140, using integer-divided offsets.
     */
    public static Bitmap resizeWithPadding(Bitmap bitmap, int targetSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min((float) targetSize / w, (float) targetSize / h);
        int newW = Math.round(w * scale);
        int newH = Math.round(h * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
        Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(scaled, (targetSize - newW) / 2, (targetSize - newH) / 2, null);
        if (scaled != bitmap) scaled.recycle();
        return output;
    }
}
