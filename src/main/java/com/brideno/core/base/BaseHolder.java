package com.brideno.core.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder of a BaseAdapter. Subclasses fill their views in bind and may react in event, which
 * the adapter calls right after each bind.
 */
public abstract class BaseHolder<T> extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the item in the row; subclasses override it and call super first.
     */
    public void bind(T data, int position) {
    }

    public void event() {
    }

    /**
     * The row's image, whose pending load the adapter clears when the row is recycled; null for
     * rows without one.
     */
    public View getImageView() {
        return null;
    }
}
