/*
 * Data binding for a list row that shows an IconItemModel: a title, a subtitle hidden when empty,
 * a tinted icon, and click and long-click handlers on the container that forward to the item's
 * listeners. Setting the item or the view model sets a dirty bit and requests a rebind. The item
 * is observed, so a notice about its icon or subtitle marks only that part dirty. executeBindings
 * takes the bits and clears them, then runs each view setter only when the bits overlap that
 * view's mask.
 */
package com.mivorio.dev603083.app834863.databinding;

import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev603083.app834863.BR;
import com.mivorio.dev603083.app834863.IconItemModel;
import com.mivorio.dev603083.app834863.ItemModel;
import com.mivorio.dev603083.app834863.ItemViewModel;
import com.mivorio.dev603083.app834863.R;
import com.mivorio.dev603083.app834863.TintableImageView;

public class ListItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnLongClickListener.Listener {
    private static final IncludedLayouts sIncludes = null;
    /**
     * Only the guideline is mapped by id, to slot 4. The other views are found by binding tag, and
     * the constructor then clears those tags.
     */
    private static final SparseIntArray sViewsWithIds;
    private IconItemModel item;
    private ListItemBinding parentBinding;
    private int themeColor;
    private ItemViewModel viewModel;
    public final Guideline guideline;
    public final TextView subtitleText;
    public final TintableImageView icon;
    public final ConstraintLayout container;
    public final TextView titleText;
    private final View.OnLongClickListener mOnLongClickCallback;
    private final View.OnClickListener mOnClickCallback;
    /**
     * Dirty bits: 0x1 item replaced or all of it changed, 0x2 view model _all, 0x8 view model set,
     * 0x10 icon property, 0x20 subtitle property, 0x40 full rebind.
     */
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 4);
    }

    public ListItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 for the item and 1 for the view model, as onFieldChange routes
        // them.
        super(bindingComponent, root, 2);
        this.mDirtyFlags = -1L;
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[4];
        this.subtitleText = (TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.icon = (TintableImageView) bindings[1];
        this.icon.setTag(null);
        this.container = (ConstraintLayout) bindings[0];
        this.container.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        this.setRootTag(root);
        // Callbacks are created once here and attached in executeBindings() only when the
        // full-rebind bit 0x40 is set.
        this.mOnLongClickCallback = new android.databinding.generated.callback.OnLongClickListener(this, 2);
        // The ids 1 and 2 come back to the callbacks as sourceId, which neither callback reads.
        this.mOnClickCallback = new android.databinding.generated.callback.OnClickListener(this, 1);
        this.invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // 0x40 falls inside every mask executeBindings tests (0x71, 0x61, 0x41, 0x51,
                // 0x40), so a full invalidation refreshes every view and attaches both listeners.
                this.mDirtyFlags = 0x40L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only for an id other than item, parentBinding, themeColor and viewModel.
     * parentBinding and themeColor are stored without a dirty bit or rebind, and executeBindings
     * reads neither.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if(BR.item == variableId) {
            IconItemModel item = (IconItemModel) variable;
            // Re-register the property listener when the observed item changes: a null item drops
            // the observer, and only one item is observed at a time.
            updateRegistration(0, item);
            this.item = item;
            synchronized(this) {
                this.mDirtyFlags |= 0x1L;
            }
            // Notifies observers of the item variable after the dirty bit is set.
            this.notifyPropertyChanged(BR.item);
            super.requestRebind();
        }
        else if(BR.parentBinding == variableId) {
            this.parentBinding = (ListItemBinding) variable;
        }
        else if(BR.themeColor == variableId) {
            // Unboxing throws NullPointerException if a null Integer is passed.
            this.themeColor = (int)(Integer)variable;
        }
        else if(BR.viewModel != variableId) {
            variableSet = false;
        }
        else {
            // This variable is the view model; it is read by the click callback.
            this.viewModel = (ItemViewModel) variable;
            synchronized(this) {
                this.mDirtyFlags |= 0x8L;
            }
            this.notifyPropertyChanged(BR.viewModel);
            super.requestRebind();
        }
        return variableSet;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
        case 0: {
            return this.onChangeItemFlags(fieldId);
        }
        case 1: {
            return this.onChangeViewModel(fieldId);
        }
        }
        return false;
    }

    /**
     * Gives each item notice the narrowest bit: _all sets 0x1, which every item mask covers, icon
     * sets 0x10 and subtitle sets 0x20. For example, a subtitle notice leaves flags at 0x20, so
     * only mask 0x61 matches and the title and icon are left alone. Any other property returns
     * false.
     */
    private boolean onChangeItemFlags(int fieldId) {
        if(fieldId == BR._all) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x1L;
                }
                return true;
        }
        if(fieldId == BR.icon) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x10L;
                }
                return true;
        }
        if(fieldId == BR.subtitle) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x20L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeViewModel(int fieldId) {
        if(fieldId == BR._all) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Reading and clearing under the lock means a change that arrives while views update
            // sets fresh bits for the next pass instead of being wiped.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        IconItemModel item = this.item;
        int subtitleVisibility;
        String title;
        int tintColor;
        int iconResId;
        String subtitle;
        // 0x71 is 0x1|0x10|0x20|0x40. If none of these is set, every setter mask below misses too,
        // so a change to the view model alone (0x8) updates no view.
        if((dirtyFlags & 0x71L) != 0L) {
            long subtitleDirty = dirtyFlags & 0x61L;
            if(subtitleDirty != 0L) {
                CharSequence subtitleValue;
                // The subtitle counts as present only when the item and getSubtitle() are non-null
                // and the text is not empty. A blank such as " " still counts as present.
                boolean hasSubtitle = item != null && (subtitleValue = item.getSubtitle()) != null && !"".equals(subtitleValue.toString());
                if(subtitleDirty != 0L) {
                    if(hasSubtitle) {
                        dirtyFlags |= 0x100L;
                    }
                    else {
                        dirtyFlags |= 0x80L;
                    }
                }
                // For example, a null item makes hasSubtitle false, so the subtitle view becomes
                // GONE.
                subtitleVisibility = hasSubtitle ? View.VISIBLE : View.GONE;
            }
            else {
                // 0 is View.VISIBLE, but it is only a placeholder: with no 0x61 bit, the subtitle
                // setter is skipped.
                subtitleVisibility = 0;
            }
            if((dirtyFlags & 0x41L) != 0L && item != null) {
                // A change to the subtitle alone leaves title null here, which is harmless because
                // the title setter also needs a 0x41 bit.
                title = item.title;
            }
            else {
                title = null;
            }
            if(subtitleDirty != 0L && item != null) {
                subtitle = item.subtitle;
            }
            else {
                subtitle = null;
            }
            if((dirtyFlags & 0x51L) != 0L && item != null) {
                // Tint and icon are read together because both feed the one icon setter under
                // 0x51.
                tintColor = item.iconTint;
                iconResId = item.iconResId;
            }
            else {
                iconResId = 0;
                tintColor = 0;
            }
        }
        else {
            subtitle = null;
            iconResId = 0;
            title = null;
            subtitleVisibility = 0;
            tintColor = 0;
        }
        // Each setter runs only when its mask overlaps the flags: 0x61 for the subtitle's
        // visibility and text, 0x41 for the title, 0x51 for icon.
        if((0x61L & dirtyFlags) != 0L) {
            this.subtitleText.setVisibility(subtitleVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, subtitle);
        }
        if((0x41L & dirtyFlags) != 0L) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
        }
        if((dirtyFlags & 0x51L) != 0L) {
            // ColorStateList.valueOf wraps the single color. With no item, resource 0 and color 0
            // are passed.
            TintableImageView.setImageWithTint(this.icon, iconResId, ColorStateList.valueOf(tintColor));
        }
        if((dirtyFlags & 0x40L) != 0L) {
            // The callbacks read this.item and this.viewModel when they fire, so later variable
            // changes take effect without attaching them again.
            this.container.setOnClickListener(this.mOnClickCallback);
            this.container.setOnLongClickListener(this.mOnLongClickCallback);
        }
    }

    // Long-click callback of the container, forwarded to the item's listener
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId, View view) {
        // Returns false when there is no item or no long-click listener, so the long click is not
        // consumed.
        boolean handled = false;
        ItemModel item = this.item;
        if(item != null && item.longClickListener != null) {
            handled = item.longClickListener.onItemLongClick();
        }
        return handled;
    }

    // Click callback of the container, forwarded to the item's listener
    @Override
    public final void _internalCallbackOnClick(int sourceId, View view) {
        ItemModel item = this.item;
        // A null view model is passed to the listener as it is. A missing item or listener makes
        // the click do nothing.
        ItemViewModel viewModel = this.viewModel;
        if(item != null && item.clickListener != null) {
            item.clickListener.onItemClick(view, viewModel);
        }
    }
}
