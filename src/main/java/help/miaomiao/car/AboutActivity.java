/*
 * Shows the about screen in immersive full-screen mode. A back button closes it, the version label
 * gets a fixed string, a tap on the ICP filing line opens its URL in a browser, and the privacy
 * link opens PrivacyPolicyActivity. The full-screen flags are set in onCreate and set again
 * whenever the window regains focus, so the system bars hide again after another window has taken
 * focus.
 */
package help.miaomiao.car;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterFullScreen();
        setContentView(R.layout.activity_about);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 版本号
        ((TextView) findViewById(R.id.tv_version))
                .setText("版本 2.6 (33)");

        // ICP备案
        TextView tvIcp = findViewById(R.id.tv_icp);
        tvIcp.setOnClickListener(v -> {
            String icpText = getString(R.string.about_icp);
            // While the ICP string still contains 备案中, a tap only shows a toast and never sends a
            // browser intent.
            if (icpText.contains("备案中")) {
                Toast.makeText(this, "ICP备案申请中", Toast.LENGTH_SHORT).show();
                return;
            }
            // startActivity throws when no app handles ACTION_VIEW for this URL, and any such
            // exception becomes a toast instead of a crash.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.about_icp_url)));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show();
            }
        });

        // 隐私政策链接
        findViewById(R.id.tv_privacy_link).setOnClickListener(v -> {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        });
    }

    private void enterFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are set again only when focus returns, because losing focus is when the system
        // may show the bars.
        if (hasFocus) {
            enterFullScreen();
        }
    }
}
