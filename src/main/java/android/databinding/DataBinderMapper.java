/*
 * Maps the tag on a binding layout's root to its layout id, maps that id to the generated binding
 * class built over the inflated view, and turns BR field ids back into their names. The lookups
 * are used in sequence: getLayoutId reads the tag, and getDataBinder takes the id it returns. Both
 * give 0 or null for anything outside the five layouts listed.
 */
package android.databinding;

import android.util.SparseArray;
import android.view.View;

import com.mivorio.dev603083.app834863.BR;
import com.mivorio.dev603083.app834863.R;
import com.mivorio.dev603083.app834863.databinding.ControlsBinding;
import com.mivorio.dev603083.app834863.databinding.ListItemBinding;
import com.mivorio.dev603083.app834863.databinding.MusicPlayerAltBinding;
import com.mivorio.dev603083.app834863.databinding.MusicPlayerBinding;
import com.mivorio.dev603083.app834863.databinding.MusicPlayerCompactBinding;

/**
 * What the data binding compiler generates for an app: DataBindingUtil and ViewStubProxy ask it
 * which binding class belongs to an inflated layout. Each binding layout's root carries the tag
 * "layout/&lt;name&gt;_0".
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;
    /**
     * Holds the name of each BR field id. The static block fills it once, and any id not put there
     * reads as null.
     */
    private static final SparseArray<String> BR_NAMES = new SparseArray<>();

    static {
        BR_NAMES.put(BR._all, "_all");
        BR_NAMES.put(BR.icon, "icon");
        BR_NAMES.put(BR.duration, "duration");
        BR_NAMES.put(BR.item, "item");
        BR_NAMES.put(BR.subtitle, "subtitle");
        BR_NAMES.put(BR.title, "title");
        BR_NAMES.put(BR.themeColor, "themeColor");
        BR_NAMES.put(BR.isPlaying, "isPlaying");
        BR_NAMES.put(BR.parentBinding, "parentBinding");
        BR_NAMES.put(BR.progress, "progress");
        BR_NAMES.put(BR.viewModel, "viewModel");
        BR_NAMES.put(BR.tintColor, "tintColor");
    }

    public DataBinderMapper() {
    }

    /**
     * Chooses the binding class from the layout id alone, so the view has to be the root of that
     * layout. An id belonging to none of the five layouts, such as the 0 that getLayoutId returns
     * for an unknown tag, gives null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch(layoutId) {
            case R.layout.audio_episode_main:
                return new MusicPlayerBinding(bindingComponent, view);
            case R.layout.audio_main:
                return new MusicPlayerAltBinding(bindingComponent, view);
            case R.layout.webview_main:
                return new MusicPlayerCompactBinding(bindingComponent, view);
            case R.layout.controls:
                return new ControlsBinding(bindingComponent, view);
            case R.layout.list_item:
                return new ListItemBinding(bindingComponent, view);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // No binding layout of this app has a merge root.
        return null;
    }

    /**
     * A null tag, or any tag that is not layout/<name>_0 for one of the five layouts, gives 0.
     * Resource ids are never 0, so that value matches no case in getDataBinder. For example,
     * "layout/controls_0" gives R.layout.controls.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch(tag) {
            case "layout/audio_episode_main_0":
                return R.layout.audio_episode_main;
            case "layout/audio_main_0":
                return R.layout.audio_main;
            case "layout/webview_main_0":
                return R.layout.webview_main;
            case "layout/controls_0":
                return R.layout.controls;
            case "layout/list_item_0":
                return R.layout.list_item;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // Gives null for an id that has no entry.
        return BR_NAMES.get(id);
    }
}
