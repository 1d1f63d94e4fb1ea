/*
 * Checks the column count of ColumnGridLayoutManager for a RecyclerView shown in a Robolectric
 * activity, with screen size and orientation set per test by configuration qualifiers. In
 * landscape the count must start at the given minimum and grow to fit the width once the main
 * looper runs the layout. While the view is detached it must fall back to the minimum, and it must
 * grow again after reattaching. In portrait it must keep the minimum.
 */
package com.midenix.ahmed.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Gives the manager a RecyclerView with twelve plain views and makes it the activity's
     * content, so its width comes from the configured screen.
     */
    private RecyclerView showGrid(ColumnGridLayoutManager manager) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        activity.setContentView(view);
        return view;
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void landscapeCountFollowsWidthFromFirstLayoutAndOnReattach() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // Before any view is attached, the count for minimum 3 is just 3.
        assertEquals(3, manager.computeSpanCount(3));
        RecyclerView view = showGrid(manager);
        // Attached but not laid out yet: the minimum until the layout gives a width
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // 960 px wide, ideal column 540 / 3 = 180 px: 5 columns of 192 px come nearest
        assertEquals(960, view.getWidth());
        // Six columns would be 160 px, 20 px from the 180 px ideal, against 12 px off for five of
        // 192.
        assertEquals(5, manager.getSpanCount());

        ViewGroup parent = (ViewGroup) view.getParent();
        // Detached, the count goes back to the minimum. Reattaching and idling lays the view out
        // at 960 px again, which gives 5.
        parent.removeView(view);
        assertEquals(3, manager.computeSpanCount(3));
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-port")
    public void portraitKeepsTheMinimum() {
        // In portrait ScreenHelper.canAdjustColumns returns false, and the count is expected to
        // stay at 3 even after a full layout.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        showGrid(manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
