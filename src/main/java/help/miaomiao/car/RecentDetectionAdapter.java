package help.miaomiao.car;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for recent detection history list.
 * Shows thumbnail + address + time + confidence + status icon.
 */
public class RecentDetectionAdapter extends RecyclerView.Adapter<RecentDetectionAdapter.ViewHolder> {

    private static final int MAX_ITEMS = 50;
    private final List<DetectionItem> items = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Add a new detection item at the top of the list.
     */
    public void addItem(DetectionItem item) {
        items.add(0, item);
        if (items.size() > MAX_ITEMS) {
            DetectionItem removed = items.remove(items.size() - 1);
            if (removed.getThumbnail() != null && !removed.getThumbnail().isRecycled()) {
                removed.getThumbnail().recycle();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Append all items to the end of the list, trimming it to the maximum size.
     */
    public void addAll(List<DetectionItem> list) {
        items.addAll(list);
        if (items.size() > MAX_ITEMS) {
            for (int i = items.size() - 1; i >= MAX_ITEMS; i--) {
                DetectionItem removed = items.remove(i);
                if (removed.getThumbnail() != null && !removed.getThumbnail().isRecycled()) {
                    removed.getThumbnail().recycle();
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_detection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DetectionItem item = items.get(position);

        // Set thumbnail - use cached bitmap or load from file
        if (item.getThumbnail() != null && !item.getThumbnail().isRecycled()) {
            holder.ivThumb.setImageBitmap(item.getThumbnail());
        } else if (item.getThumbnailPath() != null && new File(item.getThumbnailPath()).exists()) {
            // Load thumbnail from file on demand
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2; // Decode at half size to save memory
                Bitmap bmp = BitmapFactory.decodeFile(item.getThumbnailPath(), options);
                if (bmp != null) {
                    item.setThumbnail(bmp);
                    holder.ivThumb.setImageBitmap(bmp);
                } else {
                    holder.ivThumb.setImageResource(android.R.drawable.ic_menu_camera);
                }
            } catch (Exception | OutOfMemoryError e) {
                holder.ivThumb.setImageResource(android.R.drawable.ic_menu_camera);
            }
        } else {
            holder.ivThumb.setImageResource(android.R.drawable.ic_menu_camera);
        }

        // Set address
        String address = item.getAddress();
        holder.tvAddress.setText((address != null && !address.isEmpty()) ? address : "位置获取中...");

        // Set time
        holder.tvTime.setText(timeFormat.format(new Date(item.getTime())));

        // Set confidence
        holder.tvConfidence.setText(String.format(Locale.getDefault(), "%.0f%%", item.getConfidence() * 100));

        // Set status icon
        holder.ivStatus.setImageResource(item.isUploaded()
                ? android.R.drawable.ic_menu_upload
                : android.R.drawable.ic_menu_save);

        // Click to view full image
        holder.itemView.setOnClickListener(v -> {
            String imagePath = item.getImagePath();
            if (imagePath != null && new File(imagePath).exists()) {
                Intent intent = new Intent(v.getContext(), ImageViewerActivity.class);
                intent.putExtra("image_path", imagePath);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvAddress;
        TextView tvTime;
        TextView tvConfidence;
        ImageView ivStatus;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvConfidence = itemView.findViewById(R.id.tv_confidence);
            ivStatus = itemView.findViewById(R.id.iv_status);
        }
    }
}
