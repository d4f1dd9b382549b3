package com.mivorio.dev603083.app834863.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.m;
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

/**
 * Binding for a music player layout with two view stubs and no variables; it has a single dirty
 * bit.
 */
public final class MusicPlayerBinding extends ViewDataBinding {
    private static final ViewDataBinding.b sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final m stubTop;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout appBarLayout;
    public final m stubBottom;
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        // The value is the index of that view in the bindings array read in the constructor.
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public MusicPlayerBinding(android.databinding.f bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // Ten slots: 0 and 1 are tagged root views, 2 to 9 come from sViewsWithIds.
        Object[] bindings = ViewDataBinding.a(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        // Slot 3 holds the app_bar stub, which is wrapped here and assigned to stubTop.
        this.stubTop = new m(((ViewStub) bindings[3]));
        this.stubTop.e = this;
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // Tags are cleared after lookup so the views no longer carry binding tags.
        this.drawerLayout.setTag(null);
        this.appBarLayout = (CoordinatorLayout) bindings[1];
        this.appBarLayout.setTag(null);
        // Slot 4 holds the music_controls stub, which is wrapped and assigned to stubBottom.
        this.stubBottom = new m(((ViewStub) bindings[4]));
        this.stubBottom.e = this;
        this.b_(root);
        // Marks everything dirty and requests a first rebind.
        this.e();
    }

    @Override
    public final void e() {
        synchronized(this) {
                // Bit 0x1 is the only flag this binding uses.
                this.mDirtyFlags = 0x1L;
        }
        this.h();
    }

    @Override
    public final boolean f() {
        synchronized(this) {
            // Any set bit means a rebind is still pending.
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void d() {
        synchronized(this) {
            this.mDirtyFlags = 0;
        }
        m viewStubProxy0 = this.stubTop;
        // A stub's binding is non-null only after it has been inflated, so each one is executed
        // only then.
        if(viewStubProxy0.b != null) {
            this.a(viewStubProxy0.b);
        }
        m viewStubProxy1 = this.stubBottom;
        if(viewStubProxy1.b != null) {
            this.a(viewStubProxy1.b);
        }
    }

    @Override
    public final boolean a(int variableId, Object variable) {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public final boolean a(int localFieldId, int fieldId) {
        return false;
    }
}
