/*
 * Measures two custom layout pieces under Robolectric. `measured` puts a 200x100 drawable in an
 * `AspectRatioImageView` with the given `adjust` and `widthRatio` attributes, optionally inside a
 * 400-wide ancestor whose id matches `parentId`, and measures it within 400x300 at most.
 * `spanCount` attaches a `ColumnGridLayoutManager` with a base of two columns and reads the column
 * count it chose for the configured screen width.
 */
package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 drawable in a view with the given attributes, measured in at most 400x300. */
    private AspectRatioImageView measured(String adjust, String widthRatio, boolean inAncestor) {
        // `parentId` names the recycler id, which the ancestor in `measured` carries when
        // `inAncestor` is true; `widthRatio` is the share of that ancestor's width the view takes.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@+id/recycler")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 2:1 drawable: every expected size keeps width equal to twice the height.
        view.setImageDrawable(new ColorDrawable(0xff2e7d32) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        });
        if (inAncestor) {
            FrameLayout ancestor = new FrameLayout(activity);
            ancestor.setId(R.id.recycler);
            // 400 wide, so a `widthRatio` of 0.5 gives 200 wide and, at 2:1, 100 high.
            ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
            ancestor.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void theImageTakesItsDrawablesRatioInEachModeAndWithinItsShareOfTheAncestor() {
        assertEquals("400x200", size(measured("width|height", "1.0", false)));
        // one side follows the other's limit: 400 wide gives 200 high; 300 high gives 600 wide
        assertEquals(200, measured("width", "1.0", false).getMeasuredHeight());
        assertEquals(600, measured("height", "1.0", false).getMeasuredWidth());
        // half of a 400-wide ancestor
        assertEquals("200x100", size(measured("width|height", "0.5", true)));
    }

    private static int spanCount(Activity activity) {
        RecyclerView list = new RecyclerView(activity);
        // Two is the base column count, kept whenever the screen is too narrow for more.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // The column count is chosen once the list is attached and laid out, so the looper must
        // run before it is read.
        ShadowLooper.idleMainLooper();
        return manager.getSpanCount();
    }

    @Test
    public void aNarrowLayoutKeepsTheBaseColumnCount() {
        assertEquals(2, spanCount(activity));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void aWideLayoutPicksTheColumnsNearestTheBaseColumnWidth() {
        Activity wide = Robolectric.buildActivity(Activity.class).setup().get();
        // At 1200dp wide, four columns are chosen from the base of two.
        assertEquals(4, spanCount(wide));
        // attached again, it counts from the base columns, not from the last count
        RecyclerView list = (RecyclerView) ((FrameLayout) wide.findViewById(android.R.id.content)).getChildAt(0);
        // Replacing the content detaches the list, so setting it again attaches it a second time.
        wide.setContentView(new View(wide));
        wide.setContentView(list);
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
