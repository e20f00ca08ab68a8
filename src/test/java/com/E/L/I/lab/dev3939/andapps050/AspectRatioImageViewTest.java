/*
 * Measures AspectRatioImageView under Robolectric with a 200x100 bitmap and checks the size it
 * picks for each drivenBy mode. The view helper builds the XML attributes and sets the image. Each
 * test then calls measure with hand-made MeasureSpecs and reads the measured width and height.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String drivenBy, String widthRatio, int parentId) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenBy, drivenBy);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.parentViewId, "@id/" + activity.getResources().getResourceEntryName(parentId));
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200x100 image.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // Setting the target density to the bitmap's own keeps the drawable's intrinsic size at
        // 200x100, so the expected sizes need no density scaling.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthDrivesHeightAndHeightDrivesWidth() {
        AspectRatioImageView byWidth = view("width", null, 0);
        // Width is exact at 300 while height is only capped at 1000, so the height follows the
        // image: 300 * 100 / 200 = 150.
        byWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", null, 0);
        // Height is exact at 60 and width only capped, giving 60 * 200 / 100 = 120.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(60));
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(60, byHeight.getMeasuredHeight());
    }

    @Test
    public void bothDrivenFitsTheImageInsideTheAncestorLimit() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        FrameLayout inner = new FrameLayout(activity);
        // The ratio is applied to the ancestor found by its R.id.recycler id, so that ancestor
        // needs its own 400x400 layout params.
        ancestor.addView(inner, new FrameLayout.LayoutParams(400, 400));
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("width|height", "0.5", R.id.recycler);
        inner.addView(view);
        view.setPadding(10, 0, 10, 0);
        // The ancestor allows 400 * 0.5 - 20 = 180 of content width; the 2:1 image then is 90 high.
        view.measure(exactly(400), exactly(400));
        // The 20 of horizontal padding is added back to the 180 of content width, giving 200. The
        // height has no vertical padding, so it stays at 90.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }
}
