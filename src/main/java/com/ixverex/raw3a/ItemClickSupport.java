/*
 * Adds item click handling to a RecyclerView. attachTo keeps a single instance per RecyclerView in
 * the view's tag, so later calls return the same object. When a child view is attached to the
 * window, it gets the shared listeners for whichever callbacks are set at that moment. Those
 * listeners map the clicked view back to its adapter position and pass it to the callback. A
 * callback set later reaches a child only once that child is attached again.
 */
package com.ixverex.raw3a;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickCallback;
    private OnItemLongClickListener itemLongClickCallback;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickCallback != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter
                // position is not yet known, so callbacks must handle -1.
                itemClickCallback.onItemClick(recyclerView, viewHolder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickCallback != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);
                // The callback's return value decides whether the long press is consumed. Without
                // a callback, false lets the event go on to other handlers.
                return itemLongClickCallback.onItemLongClick(recyclerView, viewHolder.getAdapterPosition(), v);
            }

            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (itemClickCallback != null) {
                // Listeners are installed only when a callback exists, so rows stay unclickable
                // until one is set.
                view.setOnClickListener(clickListener);
            }

            if (itemLongClickCallback != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is stored before the listener is added; attachTo looks it up to avoid creating a
        // second instance and a duplicate listener.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static ItemClickSupport attachTo(RecyclerView recyclerView) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            return new ItemClickSupport(recyclerView);
        }

        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickCallback = listener;
        return this;
    }


    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
