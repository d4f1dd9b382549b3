package com.mivorio.dev603083.app834863;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

/**
 * Base of the app's screens. Each screen's frame layout (a DrawerLayout with the app_bar and
 * music_controls stubs and the banner slot) is bound when the screen sets it; the base then puts
 * the toolbar in place and fills the navigation drawer with the app's top-level screens.
 */
public abstract class MivorioActivity extends AppCompatActivity implements ItemModel.OnItemClickListener {
    private DrawerLayout drawerLayout;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called from onCreate before anything else is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = null;
        if (isToolbarEnabled()) {
            View appBar = findViewById(R.id.app_bar);
            if (appBar instanceof ViewStub) {
                ((ViewStub) appBar).inflate();
            }
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // A stub that names its layout is the screen's controls bar; a screen whose stub names
        // none inflates its own.
        View controls = findViewById(R.id.music_controls);
        if (controls instanceof ViewStub && ((ViewStub) controls).getLayoutResource() != 0) {
            ((ViewStub) controls).inflate();
        }

        RecyclerView drawerList = findViewById(R.id.drawer_list);
        if (drawerList != null) {
            drawerLayout = (DrawerLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            drawerList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
            drawerList.setAdapter(new DrawerAdapter(getParentClassNamesArray().length));
            if (toolbar != null && !isDetailActivity()) {
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(toggle);
                toggle.syncState();
            }
        }
        if (isDetailActivity() && isParentReachable() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Binds the frame layout: its binding wraps the stubs, and stays on the root view's tag.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        DataBindingUtil.bind(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            onToolbarSwatchReady(DisplayUtils.getColorValue(obtainStyledAttributes(new int[] { R.attr.colorPrimary })), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycle.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifecycle.onActivityStopped(this);
    }

    /**
     * Called once the screen is up, when ads may load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar is in place, with its background colour and its title colour (-1:
     * take the toolbar theme's).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * Lets a screen that inflated its own menu finish through AppCompatActivity's own
     * onCreateOptionsMenu; the menu shows when showMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Home/Up: a detail screen returns to its parent screen, a top-level screen opens its
     * navigation drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                if (isParentReachable()) {
                    Intent intent = new Intent(this, ParentChecker.getParent(this));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
            else if (drawerLayout != null) {
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A drawer row was chosen: opens that screen.
     */
    @Override
    public void onItemClick(View view, ItemViewModel viewModel) {
        drawerLayout.closeDrawers();
        if (viewModel.position == AppLabels.getLabel(this)) {
            return;
        }
        try {
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + getParentClassNamesArray()[viewModel.position])));
        } catch (ClassNotFoundException e) {
            // An entry that names no screen opens nothing.
        }
    }

    /**
     * The drawer's rows: one bound row per top-level screen, by label.
     */
    private class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.RowHolder> {
        private final int count;
        private final int iconTint = DisplayUtils.getColorValue(obtainStyledAttributes(new int[] { R.attr.colorPrimary }));

        DrawerAdapter(int count) {
            this.count = count;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(DataBindingUtil.inflate(getLayoutInflater(), R.layout.list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            IconItemModel item = new IconItemModel();
            item.title = AppLabels.getLabel(MivorioActivity.this, position);
            item.iconResId = R.drawable.ic_drawer_item;
            item.iconTint = iconTint;
            item.clickListener = MivorioActivity.this;
            holder.binding.setVariable(BR.item, item);
            holder.binding.setVariable(BR.viewModel, new ItemViewModel(position));
            holder.binding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return count;
        }

        class RowHolder extends RecyclerView.ViewHolder {
            final ViewDataBinding binding;

            RowHolder(ViewDataBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
