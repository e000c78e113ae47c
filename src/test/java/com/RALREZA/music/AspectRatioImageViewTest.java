package com.RALREZA.music;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AspectRatioImageViewTest extends MusicTestBase {

    /** A 200x100 image in a view inside a 400x300 reference view, measured in 1000x1000. */
    private String measure(String adjust) {
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.artwork);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").addAttribute(R.attr.referenceView, "@id/artwork").build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        reference.addView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void theImageIsFittedIntoTheReferenceViewsShareByItsRatio() {
        // Half the reference gives at most 200x150: the image fits at 200x100.
        assertEquals("200x100", measure("width|height"));
        // One side follows the other side's share of the reference; the other keeps its spec.
        assertEquals("300x1000", measure("height"));
        assertEquals("1000x100", measure("width"));
    }
}
