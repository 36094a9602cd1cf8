package com.brideno.core.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items. Subclasses create the holders; binding hands each
 * holder its item and position.
 */
public abstract class BaseAdapter<T, H extends BaseHolder> extends RecyclerView.Adapter<H> {

    protected LayoutInflater inflater;
    protected List<T> dataSource = new ArrayList<T>();

    public BaseAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Replaces the items and redraws the list. A null list shows no rows.
     */
    public void setDataSource(List<T> dataSource) {
        this.dataSource = (dataSource == null) ? new ArrayList<T>() : dataSource;
        notifyDataSetChanged();
    }

    /**
     * Inserts the item at the top of the list, for example a comment that was just posted.
     */
    public void addItemAtFirst(T item) {
        dataSource.add(0, item);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(H holder, int position) {
        holder.bind(dataSource.get(position), position);
        holder.event();
    }
}
