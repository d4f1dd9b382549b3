/*
 * STAND-IN for the outside ad network (banner and interstitial SDK), which is not part of this
 * project. It answers every banner request with a plain placeholder: the word "Ad" in white on a
 * dark grey rounded box, 50dp high across the slot. It offers no interstitials, so none is ever
 * shown. Replace this file with the real network's calls to serve real ads.
 */
package com.mivorio.dev603083.app834863.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandInAdNetwork {

    private StandInAdNetwork() {
    }

    /**
     * A placeholder banner for the slot named by placement, sized for a LinearLayout slot.
     */
    public static View createBanner(Context context, String placement) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(0x45, 0x5A, 0x64));
        shape.setCornerRadius(4 * density);
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setTextColor(Color.WHITE);
        banner.setTextSize(18);
        banner.setTypeface(Typeface.DEFAULT_BOLD);
        banner.setGravity(Gravity.CENTER);
        banner.setBackground(shape);
        banner.setContentDescription("Ad (" + placement + ")");
        banner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));
        return banner;
    }
}
