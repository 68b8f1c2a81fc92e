/*
 * Shows one image file full screen in immersive mode, taking its path from the image_path extra;
 * tapping the image closes the screen. The file is decoded in two passes, first only its
 * dimensions and then a downsampled bitmap.
 */
package help.miaomiao.car;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        ImageView imageView = findViewById(R.id.iv_fullscreen);
        String imagePath = getIntent().getStringExtra("image_path");

        // A missing path or file leaves the view empty, but the tap to close still works.
        if (imagePath != null && new File(imagePath).exists()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // This pass reads width and height without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, opts);
                int maxDim = Math.max(opts.outWidth, opts.outHeight);
                int sampleSize = 1;
                // Doubles the power-of-two sample size while half the longer side is still at
                // least 2048 px: an 8000 px side gives 2 and decodes at 4000 px, and a 4096 px
                // side gives 2 and decodes at 2048 px.
                while (maxDim / (sampleSize * 2) >= 2048) {
                    sampleSize *= 2;
                }
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sampleSize;
                Bitmap bmp = BitmapFactory.decodeFile(imagePath, opts);
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                }
            } catch (Exception e) {
                FileLogger.e("ImageViewer", "加载图片失败: " + imagePath, e);
            }
        }

        imageView.setOnClickListener(v -> finish());
    }
}
