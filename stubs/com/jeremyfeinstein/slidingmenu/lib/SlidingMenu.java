// Stand-in for the SlidingMenu library's view (the library is not served by Maven Central):
// it takes the activity's content, holds a menu view beside it and shows or hides that menu on toggle(),
// which pushes the content (kept at full width) to the right.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

    public static final int SLIDING_CONTENT = 1;

    private View menu;

    // Attaches over the activity's content view (SLIDING_CONTENT, the one style this stand-in has).
    public SlidingMenu(Activity activity, int slideStyle) {
        super(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View above = content.getChildAt(0);
        content.removeView(above);
        addView(above, new LayoutParams(getResources().getDisplayMetrics().widthPixels, LayoutParams.MATCH_PARENT));
        content.addView(this);
    }

    public void setMenu(int layoutRes) {
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        menu.setVisibility(GONE);
        addView(menu, 0, new LayoutParams(getResources().getDisplayMetrics().widthPixels * 3 / 4, LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        menu.setVisibility(menu.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}
