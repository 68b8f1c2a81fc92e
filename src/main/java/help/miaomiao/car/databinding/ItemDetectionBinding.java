/*
 * Binds the item_detection layout: a LinearLayout root with two ImageViews and three TextViews.
 * Both inflate overloads end in bind, which finds the five children in field order and throws a
 * NullPointerException naming the first one missing. The three-argument inflate with a parent and
 * attachToParent false gives the root layout params from that parent without adding it. That lets
 * the caller attach the view itself later.
 */
package help.miaomiao.car.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import help.miaomiao.car.R;

public final class ItemDetectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivStatus;

  @NonNull
  public final ImageView ivThumb;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvConfidence;

  @NonNull
  public final TextView tvTime;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ItemDetectionBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivStatus,
      @NonNull ImageView ivThumb, @NonNull TextView tvAddress, @NonNull TextView tvConfidence,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.ivStatus = ivStatus;
    this.ivThumb = ivThumb;
    this.tvAddress = tvAddress;
    this.tvConfidence = tvConfidence;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDetectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout params are not built against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDetectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The addView below attaches the root when
    // attachToParent is true, and throws if parent is null then.
    View root = inflater.inflate(R.layout.item_detection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is written before each search so the break leaves it naming the missing view. Only the
    // first gap is reported: if iv_thumb and tv_time are both missing, the message names iv_thumb.
    missingId: {
      id = R.id.iv_status;
      ImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivStatus == null) {
        break missingId;
      }

      id = R.id.iv_thumb;
      ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.tv_address;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tv_confidence;
      TextView tvConfidence = ViewBindings.findChildViewById(rootView, id);
      if (tvConfidence == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemDetectionBinding((LinearLayout) rootView, ivStatus, ivThumb, tvAddress,
          tvConfidence, tvTime);
    }
    // getResourceName converts the numeric id into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
