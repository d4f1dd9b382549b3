package com.mivorio.dev603083.app834863;

import android.databinding.BaseObservable;
import android.view.View;

/**
 * Model of a bound list row; the row's binding hands its click and long click to these listeners.
 */
public class ItemModel extends BaseObservable {
    public OnItemClickListener clickListener;
    public OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, ItemViewModel viewModel);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick();
    }
}
