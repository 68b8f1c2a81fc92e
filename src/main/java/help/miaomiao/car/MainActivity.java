/*
 * The main screen of a car app for spotting cats. It shows nothing useful until a privacy consent
 * flag is stored; after that it sets up the map, the recent-detection list, the menu and the
 * start/stop control for DetectionService. Starting runs through checkPermissionsAndStart, then
 * the permission launcher, then checkOverlayAndStart, then startDetection, which starts the
 * service and stores the auto-start preference. The service reports status, location, alerts and
 * annotated frames through a static callback, which is registered in initAfterConsent and onResume
 * and cleared in onDestroy; every handler posts its view updates to the UI thread. The initialized
 * flag keeps the lifecycle methods away from the map and the service until consent has been given.
 */
package help.miaomiao.car;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import help.miaomiao.car.databinding.ActivityMainBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * SharedPreferences file and key for the consent flag; a missing key reads as false, so a
     * fresh install always shows the consent dialog.
     */
    private static final String PREF_PRIVACY = "privacy_prefs";
    private static final String KEY_CONSENT = "privacy_consent_agreed";

    /**
     * Inflated either in the no-consent branch of onCreate or in initAfterConsent, so it is set
     * before any listener or callback can use it.
     */
    private ActivityMainBinding binding;
    private MapView mapView;
    private AMap aMap;
    private Marker currentLocationMarker;
    private RecentDetectionAdapter recentAdapter;
    /**
     * Local view of whether detection runs: set by startDetection and stopDetection, cleared in
     * onPause, and rebuilt from the service in onResume.
     */
    private boolean isRunning = false;
    /**
     * Becomes true only at the end of initAfterConsent; onResume and onPause do their map and
     * service work only after that.
     */
    private boolean initialized = false;
    /**
     * PiP mode flag: when true, annotated frames go to the large main preview and the map is
     * replaced by a snapshot thumbnail.
     */
    private boolean previewIsMain = false;

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. One denied permission shows a toast and stops the flow;
     * otherwise the flow continues to the overlay check.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                for (Boolean granted : grants.values()) {
                    if (!granted) {
                        Toast.makeText(this, "需要摄像头和定位权限才能运行", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                checkOverlayAndStart();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 进入全屏沉浸模式
        enterFullScreen();

        // 检查隐私合规状态
        if (!hasPrivacyConsent()) {
            // Without consent, only the layout is inflated to sit behind the dialog; the map,
            // list, listeners and service are left alone, and returning here leaves initialized
            // false.
            binding = ActivityMainBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            showPrivacyConsentDialog();
            return;
        }

        // Consent is already stored, so full setup runs at once with the saved state, which lets
        // the MapView restore itself.
        initAfterConsent(savedInstanceState);
    }

    /**
     * 用户同意隐私政策后的初始化流程
     */
    private void initAfterConsent(Bundle savedInstanceState) {
        // 更新隐私合规状态（显示 + 同意）
        MapsInitializer.updatePrivacyShow(this, true, true);
        // The map SDK's privacy show and agree calls are made before the MapView below is created,
        // so the SDK sees the consent first.
        MapsInitializer.updatePrivacyAgree(this, true);
        // 仅首次初始化 binding，避免重复创建和布局切换
        if (!initialized) {
            binding = ActivityMainBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
        }

        // 初始化地图（必须在 setContentView 之后）
        mapView = binding.mapView;
        // MapView needs the activity lifecycle passed to it by hand: onCreate here, and onResume,
        // onPause, onSaveInstanceState and onDestroy in the matching methods below.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        setupMap();

        // 历史记录列表
        recentAdapter = new RecentDetectionAdapter();
        // Landscape uses a horizontal strip for the list and portrait a vertical list, chosen once
        // at setup.
        boolean isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        binding.rvRecent.setLayoutManager(new LinearLayoutManager(this,
                isLandscape ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false));
        binding.rvRecent.setAdapter(recentAdapter);

        // 从数据库加载最近 50 条检测记录
        new Thread(() -> {
            try {
                DetectionStore store = new DetectionStore(this);
                List<DetectionItem> items = store.loadRecent(50);
                store.close();
                if (!items.isEmpty()) {
                    runOnUiThread(() -> {
                        if (recentAdapter != null) {
                            recentAdapter.addAll(items);
                        }
                    });
                }
            } catch (Exception e) {
                // A failed load is only logged, and the list stays empty until new detections
                // arrive.
                FileLogger.e("MiaoMiao_Main", "加载历史记录失败", e);
            }
        }).start();

        // 更多菜单（自启动设置、上传日志、隐私政策、关于）
        binding.btnMore.setOnClickListener(v -> {
            // Each click builds a new popup; handled menu ids return true and any other id returns
            // false.
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.menu_more, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.action_autostart_settings) {
                    openAutoStartSettings();
                    return true;
                } else if (item.getItemId() == R.id.action_upload_log) {
                    uploadLogs();
                    return true;
                } else if (item.getItemId() == R.id.action_privacy_policy) {
                    startActivity(new Intent(this, PrivacyPolicyActivity.class));
                    return true;
                } else if (item.getItemId() == R.id.action_about) {
                    startActivity(new Intent(this, AboutActivity.class));
                    return true;
                }
                return false;
            });
            popup.show();
        });

        // 检测卡片：点击切换纯检测大图 / PiP 小图
        binding.detectOverlay.setOnClickListener(v -> togglePip());

        // 全景摄像头视角切换按钮
        setupPanoButtons();

        // 开始/停止按钮
        binding.btnToggle.setOnClickListener(v -> {
            // isRunning decides whether the same button stops the service or begins the permission
            // chain.
            if (isRunning) {
                stopDetection();
            } else {
                checkPermissionsAndStart();
            }
        });

        // Set only after every view is wired, so onResume and onPause never find a half-built
        // screen.
        initialized = true;

        // 检查应用更新
        UpdateManager.checkUpdate(this);
        // 发送心跳
        sendHeartbeat();
        // 注册服务回调（onResume 会再次注册）
        registerServiceCallback();

        // 服务未运行且已开启自启动 → 自动启动检测
        if (!DetectionService.isRunning() && DetectionService.isAutoStartEnabled(this)) {
            // Auto-start runs only when the service is not already running and the stored
            // preference is on; it still passes through the permission and overlay checks.
            checkPermissionsAndStart();
        }
    }

    /**
     * 检查用户是否已同意隐私合规
     */
    private boolean hasPrivacyConsent() {
        // Returns false until setPrivacyConsent(true) has been stored.
        SharedPreferences prefs = getSharedPreferences(PREF_PRIVACY, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_CONSENT, false);
    }

    /**
     * 记录用户同意隐私政策
     */
    private void setPrivacyConsent(boolean agreed) {
        // apply() writes asynchronously; in this class the flag is only ever written as true, from
        // the agree button.
        getSharedPreferences(PREF_PRIVACY, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CONSENT, agreed).apply();
    }

    /**
     * 首次启动弹出隐私合规同意 Dialog
     */
    private void showPrivacyConsentDialog() {
        // The dialog cannot be cancelled, so back presses and outside taps do nothing and only the
        // two buttons can close it.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_consent, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_HelpMiaoMiaoCar)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        if (alertDialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background and shape
            // show.
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialogView.findViewById(R.id.btn_agree).setOnClickListener(v -> {
            // Consent is saved before setup, so a later launch takes the direct path in onCreate.
            setPrivacyConsent(true);
            alertDialog.dismiss();
            // The map is created without saved state after a first-time agreement. The activity is
            // already resumed, so the map's resume and the UI visibility from onResume follow here.
            initAfterConsent(null);
            mapView.onResume();
            DetectionService.setUiVisible(true);
        });

        dialogView.findViewById(R.id.btn_disagree).setOnClickListener(v -> {
            alertDialog.dismiss();
            // Declining moves to the warning dialog, which either exits or reopens this dialog, so
            // the user stays in this loop until they agree or exit.
            showDisagreeWarning();
        });

        dialogView.findViewById(R.id.tv_view_policy).setOnClickListener(v -> {
            // Viewing the policy opens another activity and leaves this dialog in place for when
            // the user returns.
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        });

        alertDialog.show();
    }

    /**
     * 用户未同意隐私政策，提示后应用关闭
     */
    private void showDisagreeWarning() {
        // Exit calls finishAffinity, which closes every activity in the task; reconsider rebuilds
        // the consent dialog from scratch.
        new AlertDialog.Builder(this)
                .setMessage(R.string.privacy_disagree_warning)
                .setPositiveButton(R.string.privacy_exit, (d, w) -> finishAffinity())
                .setNegativeButton(R.string.privacy_reconsider, (d, w) -> showPrivacyConsentDialog())
                .setCancelable(false)
                .show();
    }

    /** 注册服务回调（所有 UI 更新都在 runOnUiThread 中执行） */
    private void registerServiceCallback() {
        // Called from both initAfterConsent and onResume, and set to null in onDestroy. The
        // service may call these methods from other threads, so each one touches binding only
        // inside runOnUiThread.
        DetectionService.setCallback(new DetectionService.DetectionCallback() {
            @Override
            public void onStatusChanged(String status) {
                runOnUiThread(() -> binding.tvStatus.setText(status));
            }

            @Override
            public void onCountChanged(int todayCount) {
                runOnUiThread(() -> binding.tvCount.setText("今日: " + todayCount));
            }

            @Override
            public void onLocationChanged(double lat, double lon, float speedKmh) {
                runOnUiThread(() -> {
                    // The GPS label shows five decimal places and the smaller location label four;
                    // e.g. 31.230416 becomes 31.23042 and 31.2304.
                    binding.tvGps.setText(String.format("GPS: %.5f, %.5f", lat, lon));
                    binding.tvSpeed.setText(String.format("%.0f km/h", speedKmh));
                    binding.tvLocation.setText(String.format("%.4f, %.4f", lat, lon));

                    String speedDesc;
                    // Speed bands: below 5 means parked, below 30 low, below 60 medium, otherwise
                    // high; e.g. 45.6 km/h gives the medium label with 46, because %.0f rounds.
                    if (speedKmh < 5) speedDesc = "停车中";
                    else if (speedKmh < 30) speedDesc = String.format("低速 %.0fkm/h", speedKmh);
                    else if (speedKmh < 60) speedDesc = String.format("中速 %.0fkm/h", speedKmh);
                    else speedDesc = String.format("高速 %.0fkm/h", speedKmh);
                    binding.tvSpeedBar.setText(speedDesc);

                    // Every fix re-centres the map on the reported position.
                    updateMapLocation(lat, lon);
                });
            }

            @Override
            public void onCatDetected(float confidence) {
                // Confidence is treated as a fraction and scaled to a percentage; 0.873 shows as
                // 87%.
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        String.format("检测到猫咪! 置信度: %.0f%%", confidence * 100),
                        Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onDetectionAdded(DetectionItem item) {
                runOnUiThread(() -> {
                    // After adding the item, the list scrolls to position 0 so its start is
                    // visible.
                    recentAdapter.addItem(item);
                    binding.rvRecent.scrollToPosition(0);
                });
            }

            @Override
            public void onQueueCountChanged(int queueSize) {
                runOnUiThread(() -> binding.tvQueue.setText("队列: " + queueSize));
            }

            @Override
            public void onNearbyAlert(CatRecord record) {
                runOnUiThread(() -> {
                    // Each alert adds an orange marker with the record's address as its snippet,
                    // plus a 50-metre translucent orange circle around it.
                    LatLng pos = new LatLng(record.getLatitude(), record.getLongitude());
                    aMap.addMarker(new MarkerOptions()
                            .position(pos)
                            .title("附近猫咪")
                            .snippet(record.getAddress())
                            .icon(BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_ORANGE)));

                    aMap.addCircle(new CircleOptions()
                            .center(pos)
                            .radius(50)
                            .fillColor(Color.argb(40, 255, 165, 0))
                            .strokeColor(Color.argb(100, 255, 165, 0))
                            .strokeWidth(2));
                });
            }

            @Override
            public void onDetectFrameResult(Bitmap annotatedFrame, boolean hasCat, float maxConfidence) {
                runOnUiThread(() -> {
                    // 根据 PiP 状态将检测帧分发到正确的 ImageView
                    if (previewIsMain) {
                        // The target view follows previewIsMain, so frames keep landing on
                        // whichever image is visible in the current PiP mode.
                        binding.ivMainPreview.setImageBitmap(annotatedFrame);
                    } else {
                        binding.ivDetectFrame.setImageBitmap(annotatedFrame);
                    }
                    if (hasCat) {
                        // With a cat, the maximum confidence is shown as a percentage in the alert
                        // colour; otherwise a fixed message is shown in the secondary text colour.
                        binding.tvDetectResult.setText(
                                String.format("发现猫咪! %.0f%%", maxConfidence * 100));
                        binding.tvDetectResult.setTextColor(
                                getResources().getColor(R.color.alert_color));
                    } else {
                        binding.tvDetectResult.setText("未发现猫咪");
                        binding.tvDetectResult.setTextColor(
                                getResources().getColor(R.color.text_secondary));
                    }
                });
            }
        });
    }

    private void setupMap() {
        // Only pan and pinch-zoom are allowed and the built-in zoom buttons are hidden; the camera
        // starts at zoom level 16.
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        aMap.getUiSettings().setZoomGesturesEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));

        MyLocationStyle style = new MyLocationStyle();
        // Blue-dot style with location type 6 and a 2000 ms refresh interval, then turned on on
        // the map.
        style.myLocationType(6);
        style.interval(2000);
        aMap.setMyLocationStyle(style);
        aMap.setMyLocationEnabled(true);
    }

    private void updateMapLocation(double lat, double lon) {
        LatLng pos = new LatLng(lat, lon);
        // changeLatLng moves only the centre, so the user's zoom level is kept.
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(pos));
    }

    private void checkPermissionsAndStart() {
        String[] permissions;
        // POST_NOTIFICATIONS is added only on Android 13 and later, the first version where it is
        // a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        // If every permission is already granted, the system dialog is skipped; if any one is
        // missing, the whole set is requested again.
        boolean allGranted = true;
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            checkOverlayAndStart();
        } else {
            permissionLauncher.launch(permissions);
        }
    }

    private void checkOverlayAndStart() {
        // Without overlay permission, the user is sent to the system settings page and detection
        // is not started; on return, start has to be triggered again.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请授予悬浮窗权限，用于后台摄像头检测", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return;
        }
        startDetection();
    }

    private void startDetection() {
        Intent intent = new Intent(this, DetectionService.class);
        // Android 8.0 and later needs startForegroundService for a service started from here;
        // older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // The flag is set at once, before the service has confirmed it started; onResume later
        // syncs it with DetectionService.isRunning().
        isRunning = true;
        // 保存自启动偏好
        DetectionService.setAutoStartEnabled(this, true);
        binding.btnToggle.setText(R.string.stop_detection);
        binding.tvStatus.setText(R.string.detection_running);
        // 服务启动后延迟更新全景按钮可见性（service 初始化需要时间）
        binding.getRoot().postDelayed(this::updatePanoButtonsVisibility, 2000);
    }

    private void stopDetection() {
        // Stopping also turns auto-start off, so the next launch will not start detection by
        // itself, and the pano buttons are hidden.
        stopService(new Intent(this, DetectionService.class));
        isRunning = false;
        DetectionService.setAutoStartEnabled(this, false);
        binding.btnToggle.setText(R.string.start_detection);
        binding.tvStatus.setText(R.string.detection_stopped);
        binding.panoButtons.setVisibility(View.GONE);
    }

    /**
     * 发送心跳到服务器，记录此设备在线状态
     */
    private void sendHeartbeat() {
        // Sends ANDROID_ID and a fixed app type; success and failure are ignored on purpose, so
        // the heartbeat never affects the UI.
        String deviceId = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("app_type", "car");
        ApiClient.getService().sendHeartbeat(params).enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                // 心跳结果不关心
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                // 心跳失败不影响使用
            }
        });
    }

    /**
     * 打开比亚迪自启动管理界面（com.byd.appstartmanagement），让用户开启自启动权限
     */
    private void openAutoStartSettings() {
        try {
            // Targets a vendor's auto-start manager by explicit component; if it is missing,
            // startActivity throws and the catch opens the app's system details page instead.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.byd.appstartmanagement",
                    "com.byd.appstartmanagement.frame.AppStartManagement");
            startActivity(intent);
            Toast.makeText(this, "请允许「喵喵守护者」自启动", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // 比亚迪设置界面不存在时回退到系统应用详情
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                Toast.makeText(this, "请在权限管理中开启「自启动」权限", Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                // If both screens fail to open, the error is logged and a short toast tells the
                // user.
                FileLogger.e("MiaoMiao_Main", "打开自启动设置失败", e2);
                Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 将日志文件复制到缓存目录并逐个上传至服务器
     */
    private void uploadLogs() {
        // Flushing first makes sure buffered log lines are in the files before they are copied.
        FileLogger.flush();
        File[] logFiles = FileLogger.getLogFiles();
        if (logFiles.length == 0) {
            Toast.makeText(this, "暂无日志文件", Toast.LENGTH_SHORT).show();
            return;
        }

        // 将日志复制到缓存目录
        File cacheDir = new File(getCacheDir(), "log_upload");
        // Uploads read from copies in the cache directory, so the live log files are never touched
        // and only the copies are deleted afterwards.
        if (!cacheDir.exists()) cacheDir.mkdirs();

        final List<File> tmpFiles = new ArrayList<>();
        for (File src : logFiles) {
            // Missing or empty files are skipped, and a failed copy just leaves that file out.
            if (src.exists() && src.length() > 0) {
                File dst = new File(cacheDir, src.getName());
                if (copyFile(src, dst)) {
                    tmpFiles.add(dst);
                }
            }
        }

        // The check runs again here because every file may have been empty or failed to copy.
        if (tmpFiles.isEmpty()) {
            Toast.makeText(this, "暂无日志文件", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "开始上传日志...", Toast.LENGTH_SHORT).show();

        String deviceId = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        final int total = tmpFiles.size();
        // Single-element arrays let the anonymous callbacks change the counters while the captured
        // variables stay effectively final. With 3 files where 2 succeed and 1 fails, the third
        // callback brings remaining to 0 and shows "2/3".
        final int[] remaining = {tmpFiles.size()};
        final int[] success = {0};

        for (File logFile : tmpFiles) {
            RequestBody devicePart = RequestBody.create(
                    deviceId, MediaType.parse("text/plain"));
            RequestBody fileBody = RequestBody.create(
                    logFile, MediaType.parse("application/octet-stream"));
            MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                    "log", logFile.getName(), fileBody);

            ApiClient.getService().uploadLog(devicePart, filePart).enqueue(new Callback<UploadResponse>() {
                @Override
                public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                    // An upload counts as successful only with an HTTP 2xx status, a non-null body
                    // and isSuccess() returning true.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        success[0]++;
                    }
                    // The temporary copy is deleted whatever the result, and the original log
                    // stays.
                    logFile.delete(); // 删除本地临时日志
                    checkDone();
                }

                @Override
                public void onFailure(Call<UploadResponse> call, Throwable t) {
                    logFile.delete();
                    checkDone();
                }

                // Runs once per request, whether it succeeded or failed, so the summary toast
                // appears after the last reply arrives.
                private void checkDone() {
                    remaining[0]--;
                    if (remaining[0] <= 0) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                "日志上传完成 (" + success[0] + "/" + total + ")",
                                Toast.LENGTH_SHORT).show());
                    }
                }
            });
        }
    }

    /** 将 src 文件复制到 dst 文件 */
    private boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Copies in 8 KB chunks until read returns -1; an IOException returns false, and dst
            // may then be left partly written.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // --------------------- 全景摄像头视角切换 ---------------------

    /** 全景视角索引 */
    private static final int PANO_REAR  = 0;
    /**
     * View indices passed to DetectionService: rear 0, left 1, right 2, front 3.
     */
    private static final int PANO_LEFT  = 1;
    private static final int PANO_RIGHT = 2;
    private static final int PANO_FRONT = 3;

    /**
     * 设置全景摄像头视角按钮点击监听。
     * 可见性由 updatePanoButtonsVisibility 控制。
     */
    private void setupPanoButtons() {
        // View binding leaves this field null when the current layout variant has no such view, so
        // no listeners are set there.
        if (binding.btnPanoFront == null) return;
        binding.btnPanoFront.setOnClickListener(v -> selectPanoView(PANO_FRONT));
        binding.btnPanoRight.setOnClickListener(v -> selectPanoView(PANO_RIGHT));
        binding.btnPanoRear.setOnClickListener(v -> selectPanoView(PANO_REAR));
        binding.btnPanoLeft.setOnClickListener(v -> selectPanoView(PANO_LEFT));
    }

    /** 通过 Service 选择全景视角并更新按钮高亮 */
    private void selectPanoView(int viewIndex) {
        // The service keeps the chosen view; the highlight is updated locally at once without
        // waiting for it.
        DetectionService.setPanoViewIndex(viewIndex);
        highlightPanoButton(viewIndex);
    }

    /** 高亮当前选中的视角按钮 */
    private void highlightPanoButton(int viewIndex) {
        // Each row pairs a view id with its view index; only the index column is compared, and
        // rows match the views array by position.
        int[][] buttons = {
                {R.id.btn_pano_front, PANO_FRONT},
                {R.id.btn_pano_right, PANO_RIGHT},
                {R.id.btn_pano_rear,  PANO_REAR},
                {R.id.btn_pano_left,  PANO_LEFT},
        };
        TextView[] views = {
                binding.btnPanoFront,
                binding.btnPanoRight,
                binding.btnPanoRear,
                binding.btnPanoLeft,
        };
        for (int i = 0; i < 4; i++) {
            // Only an index from 0 to 3 matches one button; any other value leaves all four
            // unselected.
            boolean selected = buttons[i][1] == viewIndex;
            views[i].setBackgroundColor(selected ? 0xCC3399FF : 0x88000000);
            // Changing the paint's bold flag does not redraw the view by itself, hence the
            // invalidate call.
            views[i].getPaint().setFakeBoldText(selected);
            views[i].invalidate();
        }
    }

    /** 根据 Service 返回的全景摄像头状态更新按钮可见性 */
    private void updatePanoButtonsVisibility() {
        // Called 2 seconds after a start and again in onResume, so the buttons follow the camera
        // state that the service reports.
        boolean isPano = DetectionService.isPanoCameraActive();
        binding.panoButtons.setVisibility(isPano ? View.VISIBLE : View.GONE);
        if (isPano) {
            highlightPanoButton(DetectionService.getPanoViewIndex());
        }
    }

    /**
     * 切换主预览 / PiP 小图。
     * 开启时：截取当前地图快照放入 PiP 区域，隐藏主检测帧。
     * 关闭时：切换回纯检测大图（单一区域显示）。
     */
    private void togglePip() {
        // The flag is flipped first, so frames that arrive before the snapshot is ready already go
        // to the main preview.
        previewIsMain = !previewIsMain;

        if (previewIsMain) {
            // 截取地图快照
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                    runOnUiThread(() -> {
                        if (bitmap != null) {
                            binding.ivPipMapSnapshot.setImageBitmap(bitmap);
                        }
                        // 显示主检测预览（当前帧带框）
                        binding.ivMainPreview.setVisibility(View.VISIBLE);
                        // 隐藏地图
                        binding.mapView.setVisibility(View.INVISIBLE);
                        // The map is set to INVISIBLE rather than GONE, so it keeps its layout
                        // space while the main preview covers it.
                        binding.ivDetectFrame.setVisibility(View.GONE);
                        // PiP：显示地图快照
                        binding.ivPipMapSnapshot.setVisibility(View.VISIBLE);
                        binding.tvDetectResult.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) { }
            });
        } else {
            // 切回纯检测大图
            binding.mapView.setVisibility(View.VISIBLE);
            // Leaving PiP clears the main preview's bitmap, so a stale frame is not shown the next
            // time PiP opens.
            binding.ivMainPreview.setVisibility(View.GONE);
            binding.ivMainPreview.setImageBitmap(null);
            binding.ivDetectFrame.setVisibility(View.VISIBLE);
            binding.ivPipMapSnapshot.setVisibility(View.GONE);
            binding.tvDetectResult.setVisibility(View.VISIBLE);
        }
    }

    private void enterFullScreen() {
        View decor = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars; it is applied again on focus
        // gain and in onResume because the system can bring the bars back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterFullScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileLogger.i("MiaoMiao_Lifecycle", "MainActivity onResume - 切换到前台");
        enterFullScreen();
        // Before consent nothing else has been built, so only the full-screen mode is applied.
        if (!initialized) return;
        if (mapView != null) mapView.onResume();
        DetectionService.setUiVisible(true);
        registerServiceCallback();
        updatePanoButtonsVisibility();

        // 同步按钮状态
        if (DetectionService.isRunning() || isRunning) {
            isRunning = true;
            binding.btnToggle.setText(R.string.stop_detection);
            binding.tvStatus.setText(R.string.detection_running);
        } else {
            isRunning = false;
            binding.btnToggle.setText(R.string.start_detection);
            binding.tvStatus.setText(R.string.detection_stopped);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileLogger.i("MiaoMiao_Lifecycle", "MainActivity onPause - 切换到后台");
        // This mirrors the guard in onResume, so UI visibility is reported to the service only
        // after initialization. The optimistic flag is dropped, so onResume follows the service.
        if (initialized) {
            DetectionService.setUiVisible(false);
            isRunning = false;
        }
        // The map is paused whether or not initialization finished; mapView is null before
        // consent, so the null check covers that case.
        if (mapView != null) mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state goes into the same bundle that initAfterConsent later passes to
        // mapView.onCreate.
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The callback is cleared first so the service stops posting to this activity's views,
        // then the map is destroyed before super.onDestroy.
        DetectionService.setCallback(null);
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }
}
