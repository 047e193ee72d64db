/*
 * Binds a list of filter entries to RecyclerView rows, each showing a name and a preview
 * thumbnail, and keeps one selected row that is drawn dimmed with orange text. A tap reads the
 * row's current adapter position and moves the selection there through setSelectedPosition. It
 * then reports that position and the entry's name to the registered listener. updatePreviewBitmap
 * swaps in one row's thumbnail and rebinds only that row.
 */
package com.xinlan.imageeditlibrary.editimage.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xinlan.imageeditlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜预览适配器
 */
public class FilterPreviewAdapter extends RecyclerView.Adapter<FilterPreviewAdapter.ViewHolder> {

    /**
     * Holds the list passed to setFilterItems itself, not a copy. clear() therefore empties the
     * caller's list too, and outside changes show only after a notify call.
     */
    private List<FilterItem> filterItems = new ArrayList<>();
    private OnFilterClickListener listener;
    /**
     * Starts at 0, so the first row is drawn as selected before any tap. clear() leaves it
     * unchanged.
     */
    private int selectedPosition = 0;

    public interface OnFilterClickListener {
        void onFilterClick(int position, String filterName);
    }

    public static class FilterItem {
        public String name;
        public Bitmap previewBitmap;
        public int filterType;

        public FilterItem(String name, Bitmap previewBitmap, int filterType) {
            this.name = name;
            this.previewBitmap = previewBitmap;
            this.filterType = filterType;
        }
    }

    public void setOnFilterClickListener(OnFilterClickListener listener) {
        this.listener = listener;
    }

    public void setFilterItems(List<FilterItem> items) {
        this.filterItems = items;
        notifyDataSetChanged();
    }

    /**
     * Positions outside 0..size-1 are ignored, so a thumbnail for a row that no longer exists
     * changes nothing.
     */
    public void updatePreviewBitmap(int position, Bitmap previewBitmap) {
        if (position >= 0 && position < filterItems.size()) {
            filterItems.get(position).previewBitmap = previewBitmap;
            notifyItemChanged(position);
        }
    }

    /**
     * Rebinds both the old and the new row so the highlight moves: selecting 4 while 1 is selected
     * redraws row 1 as normal and row 4 as highlighted. The position is not range-checked.
     */
    public void setSelectedPosition(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter_preview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        FilterItem item = filterItems.get(position);
        
        // 设置名字
        holder.filterName.setText(item.name);
        holder.filterName.setVisibility(View.VISIBLE);

        // 设置预览图
        if (item.previewBitmap != null && !item.previewBitmap.isRecycled()) {
            holder.previewImage.setImageBitmap(item.previewBitmap);
        } else {
            holder.previewImage.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // 设置选中状态
        if (position == selectedPosition) {
            holder.itemView.setAlpha(0.8f);
            holder.filterName.setTextColor(0xFFFF9800); // 选中状态文字高亮
        } else {
            holder.itemView.setAlpha(1.0f);
            holder.filterName.setTextColor(0xFFFFFFFF); // 普通状态文字白色
        }

        // 点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, since rows
                // may have moved. NO_POSITION means the row is being removed or is waiting for
                // layout.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    setSelectedPosition(adapterPosition);
                    if (listener != null) {
                        listener.onFilterClick(adapterPosition, filterItems.get(adapterPosition).name);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    public void clear() {
        filterItems.clear();
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        TextView filterName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.filter_preview_image);
            filterName = itemView.findViewById(R.id.filter_name);
        }
    }
}
