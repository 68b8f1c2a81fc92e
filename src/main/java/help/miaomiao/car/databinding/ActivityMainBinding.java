/*
 * Binds the activity_main layout, a ConstraintLayout root with twenty-five child views, and holds
 * a typed final reference to each. Both inflate overloads end in bind, which looks the children up
 * one by one in field order. bind throws a NullPointerException naming the first required view it
 * cannot find. Only the side panel may be absent: its lookup never breaks, so it is stored as
 * null. Every other field is non-null once an instance exists. Code using this binding must
 * therefore null-check sidePanel, but can rely on all the other references.
 */
package help.miaomiao.car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amap.api.maps.MapView;
import com.google.android.material.button.MaterialButton;

import help.miaomiao.car.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as ConstraintLayout so callers can use its layout API
   * without a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnMore;

  /**
   * The four direction controls declared from here on are TextViews, not Buttons, so any click
   * handling is set on TextView instances.
   */
  @NonNull
  public final TextView btnPanoFront;

  @NonNull
  public final TextView btnPanoLeft;

  @NonNull
  public final TextView btnPanoRear;

  @NonNull
  public final TextView btnPanoRight;

  /**
   * Unlike the other controls, the toggle is a MaterialButton from the Material components
   * library.
   */
  @NonNull
  public final MaterialButton btnToggle;

  @NonNull
  public final FrameLayout detectOverlay;

  @NonNull
  public final ImageView ivDetectFrame;

  @NonNull
  public final ImageView ivMainPreview;

  @NonNull
  public final ImageView ivPipMapSnapshot;

  @NonNull
  public final FrameLayout mainArea;

  /**
   * Holds the MapView instance found in the layout; this binding only finds it and does nothing
   * else with it.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final LinearLayout panoButtons;

  @NonNull
  public final ImageView previewView;

  @NonNull
  public final RecyclerView rvRecent;

  /**
   * The only nullable field: it is null when the inflated layout has no side_panel view.
   */
  @Nullable
  public final LinearLayout sidePanel;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvDetectResult;

  @NonNull
  public final TextView tvGps;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvQueue;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvSpeedBar;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind, which has checked every argument except sidePanel
   * for null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull ImageButton btnMore, @NonNull TextView btnPanoFront, @NonNull TextView btnPanoLeft,
      @NonNull TextView btnPanoRear, @NonNull TextView btnPanoRight,
      @NonNull MaterialButton btnToggle, @NonNull FrameLayout detectOverlay,
      @NonNull ImageView ivDetectFrame, @NonNull ImageView ivMainPreview,
      @NonNull ImageView ivPipMapSnapshot, @NonNull FrameLayout mainArea,
      @NonNull MapView mapView, @NonNull LinearLayout panoButtons, @NonNull ImageView previewView,
      @NonNull RecyclerView rvRecent, @Nullable LinearLayout sidePanel, @NonNull TextView tvCount,
      @NonNull TextView tvDetectResult, @NonNull TextView tvGps, @NonNull TextView tvLocation,
      @NonNull TextView tvQueue, @NonNull TextView tvSpeed, @NonNull TextView tvSpeedBar,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnMore = btnMore;
    this.btnPanoFront = btnPanoFront;
    this.btnPanoLeft = btnPanoLeft;
    this.btnPanoRear = btnPanoRear;
    this.btnPanoRight = btnPanoRight;
    this.btnToggle = btnToggle;
    this.detectOverlay = detectOverlay;
    this.ivDetectFrame = ivDetectFrame;
    this.ivMainPreview = ivMainPreview;
    this.ivPipMapSnapshot = ivPipMapSnapshot;
    this.mainArea = mainArea;
    this.mapView = mapView;
    this.panoButtons = panoButtons;
    this.previewView = previewView;
    this.rvRecent = rvRecent;
    this.sidePanel = sidePanel;
    this.tvCount = tvCount;
    this.tvDetectResult = tvDetectResult;
    this.tvGps = tvGps;
    this.tvLocation = tvLocation;
    this.tvQueue = tvQueue;
    this.tvSpeed = tvSpeed;
    this.tvSpeedBar = tvSpeedBar;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params; inflation never attaches. The
    // addView below attaches the root instead, and throws if attachToParent is true while parent
    // is null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required step stores its id in id, searches, and breaks out on null. id then names the
    // failed view when control reaches the exception below. For example, if tv_gps and tv_status
    // are both missing, the break at the tv_gps step fires first and only tv_gps is reported.
    missingId: {
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_pano_front;
      TextView btnPanoFront = ViewBindings.findChildViewById(rootView, id);
      if (btnPanoFront == null) {
        break missingId;
      }

      id = R.id.btn_pano_left;
      TextView btnPanoLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnPanoLeft == null) {
        break missingId;
      }

      id = R.id.btn_pano_rear;
      TextView btnPanoRear = ViewBindings.findChildViewById(rootView, id);
      if (btnPanoRear == null) {
        break missingId;
      }

      id = R.id.btn_pano_right;
      TextView btnPanoRight = ViewBindings.findChildViewById(rootView, id);
      if (btnPanoRight == null) {
        break missingId;
      }

      id = R.id.btn_toggle;
      MaterialButton btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.detect_overlay;
      FrameLayout detectOverlay = ViewBindings.findChildViewById(rootView, id);
      if (detectOverlay == null) {
        break missingId;
      }

      id = R.id.iv_detect_frame;
      ImageView ivDetectFrame = ViewBindings.findChildViewById(rootView, id);
      if (ivDetectFrame == null) {
        break missingId;
      }

      id = R.id.iv_main_preview;
      ImageView ivMainPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivMainPreview == null) {
        break missingId;
      }

      id = R.id.iv_pip_map_snapshot;
      ImageView ivPipMapSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (ivPipMapSnapshot == null) {
        break missingId;
      }

      id = R.id.main_area;
      FrameLayout mainArea = ViewBindings.findChildViewById(rootView, id);
      if (mainArea == null) {
        break missingId;
      }

      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.pano_buttons;
      LinearLayout panoButtons = ViewBindings.findChildViewById(rootView, id);
      if (panoButtons == null) {
        break missingId;
      }

      id = R.id.preview_view;
      ImageView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // This is the last required lookup before the optional side-panel search. That search
      // neither writes id nor breaks, so a missing side panel never reaches the exception.
      id = R.id.rv_recent;
      RecyclerView rvRecent = ViewBindings.findChildViewById(rootView, id);
      if (rvRecent == null) {
        break missingId;
      }

      // Optional: not present in every layout variant
      LinearLayout sidePanel = ViewBindings.findChildViewById(rootView, R.id.side_panel);

      // id is overwritten here before the next check, so id can never still point at rv_recent
      // when a later required view is missing.
      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_detect_result;
      TextView tvDetectResult = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectResult == null) {
        break missingId;
      }

      id = R.id.tv_gps;
      TextView tvGps = ViewBindings.findChildViewById(rootView, id);
      if (tvGps == null) {
        break missingId;
      }

      id = R.id.tv_location;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tv_queue;
      TextView tvQueue = ViewBindings.findChildViewById(rootView, id);
      if (tvQueue == null) {
        break missingId;
      }

      id = R.id.tv_speed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tv_speed_bar;
      TextView tvSpeedBar = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedBar == null) {
        break missingId;
      }

      // Last required lookup; after it, every non-null reference has been found and the
      // constructor can run.
      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomBar, btnMore, btnPanoFront,
          btnPanoLeft, btnPanoRear, btnPanoRight, btnToggle, detectOverlay, ivDetectFrame,
          ivMainPreview, ivPipMapSnapshot, mainArea, mapView, panoButtons, previewView, rvRecent,
          sidePanel, tvCount, tvDetectResult, tvGps, tvLocation, tvQueue, tvSpeed, tvSpeedBar,
          tvStatus);
    }
    // getResourceName gives the full package:type/entry name of the failing id. A missing
    // tv_queue, for instance, is reported as help.miaomiao.car:id/tv_queue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
