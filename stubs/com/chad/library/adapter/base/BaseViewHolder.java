// Replacement for BaseRecyclerViewAdapterHelper: not the original library. A RecyclerView view
// holder with view lookup by id and child click registration for BaseQuickAdapter.
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    BaseQuickAdapter<?, ?> adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    /** The view with this id inside the item, looked up once and then remembered. */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    /**
     * Clicks on the child with this id go to the adapter's OnItemChildClickListener, with the data
     * position, instead of counting as a click on the whole item.
     */
    public BaseViewHolder addOnClickListener(int viewId) {
        // This stub takes one id per call, where the library's method accepts several ids at once.
        View view = getView(viewId);
        if (view != null) {
            view.setOnClickListener(v -> {
                if (adapter == null) return;
                int position = getAdapterPosition() - adapter.getHeaderLayoutCount();
                BaseQuickAdapter.OnItemChildClickListener listener = adapter.onItemChildClickListener;
                if (position >= 0 && listener != null) listener.onItemChildClick(adapter, v, position);
            });
        }
        return this;
    }
}
