/*
 * Starts the detection service as a foreground service and finishes at once, so a launch at boot
 * shows no screen.
 */
package help.miaomiao.car;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 无界面 Activity：开机自启时从前台启动检测服务后立即结束
 */
public class StartServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLogger.i("MiaoMiao_Boot", "StartServiceActivity 启动检测服务");
        startForegroundService(new Intent(this, DetectionService.class));
        finish();
    }
}
