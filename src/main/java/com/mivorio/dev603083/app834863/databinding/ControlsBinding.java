/*
 * Data binding for a layout whose only bound view is the root LinearLayout. setVariable stores up
 * to nine variables by BR id. onFieldChange turns an _all change in one of five observed slots
 * into a dirty bit, and invalidateAll sets a full-rebind bit and requests a rebind.
 * executeBindings only clears the bits under the lock, so hasPendingBindings turns false without
 * any view being updated.
 */
package com.mivorio.dev603083.app834863.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev603083.app834863.BR;
import com.mivorio.dev603083.app834863.ItemModel;
import com.mivorio.dev603083.app834863.ItemViewModel;

public final class ControlsBinding extends ViewDataBinding {
    /**
     * With no included layouts and no id-to-index map, mapBindings finds its one view by binding
     * tag alone.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private ItemModel playerModel;
    private ObservableBoolean isPlaying;
    private ViewDataBinding includedBinding;
    private ObservableInt progress;
    private ObservableInt duration;
    private String title;
    private int tintColor;
    private int labelRes;
    private ItemViewModel listener;
    public final LinearLayout controlsContainer;
    /**
     * Dirty bits, guarded by the lock on this: 0x1 player model, 0x2 playing state, 0x4 duration,
     * 0x8 progress, 0x10 title, 0x200 full rebind.
     */
    private long mDirtyFlags;

    public ControlsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 5 is the number of observable slots, matching cases 0 to 4 in onFieldChange.
        super(bindingComponent, root, 5);
        // Every bit is set so the binding counts as pending at once; invalidateAll below replaces
        // this with 0x200.
        this.mDirtyFlags = -1L;
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.controlsContainer = (LinearLayout) bindings[0];
        this.controlsContainer.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so any field bits already set are replaced by the
                // single full-rebind bit.
                this.mDirtyFlags = 0x200L;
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
     * Tests the id against each BR constant in turn and returns false only when none match. Values
     * are stored with no dirty bit and no rebind request. A value of the wrong type throws
     * ClassCastException, and a null tintColor or themeColor throws NullPointerException on
     * unboxing.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if(BR.item == variableId) {
            this.playerModel = (ItemModel) variable;
        }
        else if(BR.isPlaying == variableId) {
            this.isPlaying = (ObservableBoolean) variable;
        }
        else if(BR.parentBinding == variableId) {
            this.includedBinding = (ViewDataBinding) variable;
        }
        else if(BR.progress == variableId) {
            this.progress = (ObservableInt) variable;
        }
        else if(BR.duration == variableId) {
            this.duration = (ObservableInt) variable;
        }
        else if(BR.title == variableId) {
            this.title = (String) variable;
        }
        else if(BR.tintColor == variableId) {
            this.tintColor = (int)(Integer)variable;
        }
        else if(BR.themeColor == variableId) {
            this.labelRes = (int)(Integer)variable;
        }
        else if(BR.viewModel != variableId) {
            variableSet = false;
        }
        else {
            this.listener = (ItemViewModel) variable;
        }
        return variableSet;
    }

    /**
     * Clearing the flags is the whole pass; no stored variable is read.
     */
    @Override
    public final void executeBindings() {
        synchronized(this) {
            this.mDirtyFlags = 0;
        }
    }

    /**
     * Local ids 0 to 4 each go to their own handler. Any other id returns false, so no rebind is
     * asked for.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
        case 0: {
            return this.onChangePlayerModel(fieldId);
        }
        case 1: {
            return this.onChangeIsPlaying(fieldId);
        }
        case 2: {
            return this.onChangeDuration(fieldId);
        }
        case 3: {
            return this.onChangeProgress(fieldId);
        }
        case 4: {
            return this.onChangeTitle(fieldId);
        }
        }
        return false;
    }

    /**
     * Only an _all notification sets the slot's bit and returns true; a change to a single
     * property is ignored. The four handlers below follow the same rule with 0x2, 0x4, 0x8 and
     * 0x10.
     */
    private boolean onChangePlayerModel(int fieldId) {
        if(fieldId == BR._all) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }
    private boolean onChangeIsPlaying(int fieldId) {
        if(fieldId == BR._all) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }
    private boolean onChangeDuration(int fieldId) {
        if(fieldId == BR._all) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x4L;
                }
                return true;
        }
        return false;
    }
    private boolean onChangeProgress(int fieldId) {
        if(fieldId == BR._all) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x8L;
                }
                return true;
        }
        return false;
    }
    private boolean onChangeTitle(int fieldId) {
        if(fieldId == BR._all) {
                synchronized(this) {
                    this.mDirtyFlags |= 0x10L;
                }
                return true;
        }
        return false;
    }
}
