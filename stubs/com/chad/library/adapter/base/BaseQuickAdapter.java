// Replacement for BaseRecyclerViewAdapterHelper: not the original library. A RecyclerView adapter
// over a list: each item is inflated from one layout and bound by convert. An optional header view
// comes before the items; positions given to the click listeners count data items only.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    public static final int HEADER_VIEW = 0x00000111;

    private final int layoutResId;
    private List<T> data;
    private FrameLayout headerLayout;
    private OnItemClickListener onItemClickListener;
    OnItemChildClickListener onItemChildClickListener;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<>() : data;
    }

    /** Binds one data item to its row. */
    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return data;
    }

    /** Replaces the items (null means none) and redraws the list. */
    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    /** Shows this view above the items, replacing any earlier header view. */
    public void setHeaderView(View header) {
        boolean added = headerLayout == null;
        if (added) {
            headerLayout = new FrameLayout(header.getContext());
            headerLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // This stub holds one header view and removes any earlier one, whereas the library's
        // header layout is a vertical LinearLayout that can stack several header views.
        headerLayout.removeAllViews();
        ViewGroup oldParent = (ViewGroup) header.getParent();
        if (oldParent != null) oldParent.removeView(header);
        headerLayout.addView(header);
        if (added) {
            notifyItemInserted(0);
        } else {
            notifyItemChanged(0);
        }
    }

    /** 1 when a header view is set, else 0. */
    public int getHeaderLayoutCount() {
        return headerLayout == null ? 0 : 1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.onItemChildClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Only the header and the items are counted: this stub has none of the library's footer,
        // empty or load-more rows.
        return getHeaderLayoutCount() + data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeaderLayoutCount() ? HEADER_VIEW : 0;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        K holder;
        if (viewType == HEADER_VIEW) {
            ViewGroup oldParent = (ViewGroup) headerLayout.getParent();
            if (oldParent != null) oldParent.removeView(headerLayout);
            holder = createBaseViewHolder(headerLayout);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            holder = createBaseViewHolder(view);
            final K itemHolder = holder;
            view.setOnClickListener(v -> {
                int position = itemHolder.getAdapterPosition() - getHeaderLayoutCount();
                if (position >= 0 && onItemClickListener != null) {
                    onItemClickListener.onItemClick(this, v, position);
                }
            });
        }
        holder.adapter = this;
        return holder;
    }

    /** Makes a BaseViewHolder; an adapter with its own holder type overrides this. */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() == HEADER_VIEW) return;
        convert(holder, data.get(position - getHeaderLayoutCount()));
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }
}
