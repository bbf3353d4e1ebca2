// Stand-in for com.readystatesoftware.viewbadger.BadgeView of the ViewBadger jar, which no
// registry serves: a TextView that badges a target view and stays hidden until show().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    // positions 1 to 5: top left, top right, bottom left, bottom right, centre
    private static final int[] GRAVITY = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};

    /**
     * Puts the target and this badge together in a FrameLayout, in the target's place.
     */
    public BadgeView(Context context, View target) {
        super(context);
        setVisibility(View.GONE);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.RED);
        setPadding(8, 2, 8, 2);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        container.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, GRAVITY[1]));
        parent.addView(container, index, params);
    }

    public void setBadgePosition(int position) {
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity = GRAVITY[position - 1];
        requestLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
