/*
 * Binds a layout whose root is a DrawerLayout. It keeps references to the views and wraps the two
 * ViewStubs, at slots 3 and 4, in ViewStubProxy objects. With no variables, setVariable accepts
 * any id and ignores the value, and onFieldChange reports no change. executeBindings clears the
 * dirty flags, then runs pending bindings for each stub whose layout has already been inflated.
 */
package com.mivorio.dev603083.app834863.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev603083.app834863.R;

public final class MusicPlayerCompactBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps ids to slots 2 to 9. Slots 0 and 1 have no entry and are located by tag, which is why
     * only those two get setTag(null).
     */
    private static final SparseIntArray sViewsWithIds;
    public final ViewStubProxy stubTop;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout appBarLayout;
    public final ViewStubProxy stubBottom;
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public MusicPlayerCompactBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // No observable slots, consistent with onFieldChange returning false.
        super(bindingComponent, root, 0);
        // The binding counts as pending until invalidateAll below replaces this with 0x1.
        this.mDirtyFlags = -1L;
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        // Slot 3 holds the ViewStub registered under R.id.app_bar. setContainingBinding connects
        // the proxy to this binding, and executeBindings reaches the stub's binding through
        // getBinding.
        this.stubTop = new ViewStubProxy(((ViewStub) bindings[3]));
        this.stubTop.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.appBarLayout = (CoordinatorLayout) bindings[1];
        this.appBarLayout.setTag(null);
        // Slot 4 holds the stub registered under R.id.music_controls.
        this.stubBottom = new ViewStubProxy(((ViewStub) bindings[4]));
        this.stubBottom.setContainingBinding(this);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // A single bit that only keeps hasPendingBindings true until the next
                // executeBindings.
                this.mDirtyFlags = 0x1L;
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
     * Returns true for every id and ignores the value, so a caller sees success although nothing
     * is stored.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            this.mDirtyFlags = 0;
        }
        ViewStubProxy viewStubProxy_0 = this.stubTop;
        // getBinding stays null until the stub inflates. Then executeBindingsOn runs that
        // binding's pending work during this pass.
        if(viewStubProxy_0.getBinding() != null) {
            executeBindingsOn(viewStubProxy_0.getBinding());
        }
        ViewStubProxy viewStubProxy_1 = this.stubBottom;
        if(viewStubProxy_1.getBinding() != null) {
            executeBindingsOn(viewStubProxy_1.getBinding());
        }

    }
}
