/*
 * Robolectric tests that open the app's screens from real intents and check their titles, bound
 * layouts, drawer rows and Up navigation. `open` turns an intent's component name into an activity
 * class, builds and sets up that activity, then runs the shared `AppSystem` before handing the
 * activity back. `frame` reaches the root of the layout set as content, so its data binding class
 * shows which layout was inflated. Other tests cover a drawer row's subtitle binding and a grid
 * layout manager's column count across a reattach.
 */
package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev603083.app834863.databinding.ControlsBinding;
import com.mivorio.dev603083.app834863.databinding.ListItemBinding;
import com.mivorio.dev603083.app834863.databinding.MusicPlayerAltBinding;
import com.mivorio.dev603083.app834863.databinding.MusicPlayerBinding;
import com.mivorio.dev603083.app834863.databinding.MusicPlayerCompactBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own
     * `AppSystem`.
     */
    private final AppSystem system = new AppSystem();

    /**
     * The cast to `T` is unchecked, so a wrong `T` only fails where the result is assigned. The
     * intent needs an explicit component, or `getComponent()` returns null. `forName` throws if
     * the named class is missing, and `asSubclass` throws if it is not an `AppCompatActivity`.
     */
    private <T extends AppCompatActivity> T open(Intent intent) throws ClassNotFoundException {
        Class<? extends AppCompatActivity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(screen, intent).setup().get();
        // Runs after `setup()` and before returning, so every check sees the state after this
        // step.
        system.run();
        return activity;
    }

    private static View frame(AppCompatActivity activity) {
        // `android.R.id.content` is the container that `setContentView` fills, so child 0 is the
        // layout root; it is null if no content was set.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void drawerListsTheScreensAndOpensEachWithItsTitle() throws Exception {
        // Uses the package manager's launch intent, so this also checks which activity the
        // manifest marks as the launcher.
        AppCompatActivity launcher = open(system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName()));
        assertTrue(launcher instanceof Podcast33400);
        assertEquals("Podcast", launcher.getSupportActionBar().getTitle().toString());
        assertTrue(DataBindingUtil.getBinding(frame(launcher)) instanceof MusicPlayerAltBinding);
        // The controls bar that the frame's music_controls stub inflates: track_title's row, its
        // included layout, then the bound root.
        View controls = (View) launcher.findViewById(R.id.track_title).getParent().getParent().getParent();
        assertTrue(DataBindingUtil.getBinding(controls) instanceof ControlsBinding);

        RecyclerView drawer = launcher.findViewById(R.id.drawer_list);
        // RecyclerView creates its rows only during layout, so without this manual measure and
        // layout at 600×1200 `getChildCount()` would be 0.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 1200);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = launcher.getResources().getStringArray(R.array.activity_000_labels);
        // The loop walks `classes.length` rows, so both string arrays must hold as many entries as
        // the 7 rows laid out here.
        assertEquals(7, drawer.getChildCount());
        for (int i = 0; i < classes.length; i++) {
            View row = drawer.getChildAt(i);
            assertTrue(DataBindingUtil.getBinding(row) instanceof ListItemBinding);
            assertEquals(labels[i], ((ListItemBinding) DataBindingUtil.getBinding(row)).titleText.getText().toString());
            row.performClick();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // Row 0 is the launcher's own screen, so clicking it starts no activity.
            if (i == 0) {
                assertEquals(null, next);
                continue;
            }
            // Array entries are class names relative to the package, e.g. an entry `Foo` must
            // start `com.mivorio.dev603083.app834863.Foo`.
            assertEquals(system.app.getPackageName() + "." + classes[i], next.getComponent().getClassName());
            AppCompatActivity screen = open(next);
            assertEquals(labels[i], screen.getSupportActionBar().getTitle().toString());
            // Unlike the launcher's alt layout, every screen opened from the drawer must use the
            // compact player layout.
            assertTrue(DataBindingUtil.getBinding(frame(screen)) instanceof MusicPlayerCompactBinding);
        }
    }

    @Test
    public void drawerRowShowsASubtitleThatChangesAlone() throws Exception {
        AppCompatActivity launcher = open(new Intent(system.app, Podcast33400.class));
        // Passing the drawer as parent with attach false gives the row proper layout params
        // without adding it to the list.
        ListItemBinding row = DataBindingUtil.inflate(launcher.getLayoutInflater(), R.layout.list_item, (ViewGroup) launcher.findViewById(R.id.drawer_list), false);
        IconItemModel item = new IconItemModel();
        item.title = "Podcast";
        item.iconResId = R.drawable.ic_drawer_item;
        row.setVariable(BR.item, item);
        // The first bind runs with no subtitle set.
        row.executePendingBindings();
        item.subtitle = "Now playing";
        // Only the subtitle field is marked dirty, so the next `executePendingBindings` must
        // update the subtitle view on its own.
        item.notifyPropertyChanged(BR.subtitle);
        row.executePendingBindings();

        assertEquals(View.VISIBLE, row.subtitleText.getVisibility());
        assertEquals("Now playing", row.subtitleText.getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void gridKeepsItsColumnCountWhenAttachedAgain() throws Exception {
        AppCompatActivity launcher = open(new Intent(system.app, Podcast33400.class));
        RecyclerView grid = new RecyclerView(launcher);
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(launcher, 3);
        grid.setLayoutManager(columns);
        // The grid is laid out at 1.5× the display width before it is attached.
        grid.layout(0, 0, launcher.getResources().getDisplayMetrics().widthPixels * 3 / 2, 400);
        ViewGroup content = launcher.findViewById(android.R.id.content);
        content.addView(grid);
        int count = columns.getSpanCount();
        content.removeView(grid);
        content.addView(grid);

        // The count read after the first attach must exceed the 3 given to the constructor, and a
        // remove-and-add must leave it unchanged.
        assertTrue(count > 3);
        assertEquals(count, columns.getSpanCount());
    }

    @Test
    public void upOnTheEpisodeScreenReturnsToTheList() throws Exception {
        Podcast33400 list = open(new Intent(system.app, Podcast33400.class));
        list.openEpisode(0);
        // `openEpisode(0)` only records a started intent, so the episode screen is built from that
        // intent.
        Podcast33400_Episode episode = open(shadowOf(list).getNextStartedActivity());
        assertTrue(DataBindingUtil.getBinding(frame(episode)) instanceof MusicPlayerBinding);

        // Pressing `home` is the Up action; it must start the list screen by name and finish the
        // episode screen.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast33400.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
        list.finish();
    }
}
