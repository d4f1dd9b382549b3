package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView whose drawable is tinted by a colour list.
 */
public class TintableImageView extends AppCompatImageView {
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binding adapter: shows the drawable resource (none for 0) tinted with the given list.
     */
    public static void setImageWithTint(TintableImageView view, int resId, ColorStateList tint) {
        view.setImageResource(resId);
        ImageViewCompat.setImageTintList(view, tint);
    }
}
