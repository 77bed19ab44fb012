/*
 * Measures an AspectRatioImageView holding a 200×100 drawable under an exact 300×300 spec in three
 * settings. The first has no width cap, the second is capped by a named ancestor two levels up,
 * and the third names an id that no ancestor has.
 */
package com.elrerex.cleanbanditsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds the view from the given attributes, adds it to parent when one is given, and measures
     * it with both dimensions exactly 300.
     */
    private static AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent) {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // A 2:1 intrinsic size, so every expected height is half the width.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        if (parent != null) {
            parent.addView(view);
        }
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void sizesFromDrawableCappedByNamedAncestor() {
        // Both adjust flags: a 200x100 drawable in 300x300 scales by 1.5.
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build(), null);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // The ancestor named by parentId (two levels up, 400 wide) caps the width at 400 * 0.5.
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle, new FrameLayout.LayoutParams(400, 400));
        // The ancestor gets 400×400 layout params but is never measured itself. Half of 400 caps
        // the width at 200, and the 2:1 ratio gives a height of 100.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build(), middle);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // No ancestor in a window has the id: the walk ends at the window's root, with no cap.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/seekbar")
                .addAttribute(R.attr.widthRatio, "0.5").build(), content);
        // The width stays at the full 300 from the spec.
        assertEquals(300, view.getMeasuredWidth());
    }
}
