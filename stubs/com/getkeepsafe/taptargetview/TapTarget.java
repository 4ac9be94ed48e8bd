// Stand-in for the TapTarget of the tap-target library (served only for androidx, which can't join the support
// library here): what to highlight, its texts and how to draw them. Colours are resource ids unless noted.
package com.getkeepsafe.taptargetview;

import android.support.v7.widget.Toolbar;
import android.view.View;

public class TapTarget {
    public final CharSequence title;
    public final CharSequence description;
    final View view;
    final Toolbar toolbar;
    final int menuItemId;
    int outerCircleColorRes, outerCircleColorInt, targetCircleColorRes, titleTextColorRes, descriptionTextColorRes,
            textColorRes, dimColorRes;
    int titleTextSize, descriptionTextSize;
    boolean outerCircleColorIsInt, cancelable, transparentTarget;

    private TapTarget(View view, Toolbar toolbar, int menuItemId, CharSequence title, CharSequence description) {
        this.view = view;
        this.toolbar = toolbar;
        this.menuItemId = menuItemId;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, null, 0, title, description);
    }

    public static TapTarget forToolbarMenuItem(Toolbar toolbar, int menuItemId, CharSequence title, CharSequence description) {
        return new TapTarget(null, toolbar, menuItemId, title, description);
    }

    /** The view to highlight, or null if it can't be found (then the target is centred). */
    View targetView() { return view != null ? view : toolbar != null ? toolbar.findViewById(menuItemId) : null; }
    public TapTarget outerCircleColor(int res) { outerCircleColorRes = res; outerCircleColorIsInt = false; return this; }
    public TapTarget outerCircleColorInt(int color) { outerCircleColorInt = color; outerCircleColorIsInt = true; return this; }
    public TapTarget targetCircleColor(int res) { targetCircleColorRes = res; return this; }
    public TapTarget titleTextSize(int sp) { titleTextSize = sp; return this; }
    public TapTarget titleTextColor(int res) { titleTextColorRes = res; return this; }
    public TapTarget descriptionTextSize(int sp) { descriptionTextSize = sp; return this; }
    public TapTarget descriptionTextColor(int res) { descriptionTextColorRes = res; return this; }
    public TapTarget textColor(int res) { textColorRes = res; return this; }
    public TapTarget dimColor(int res) { dimColorRes = res; return this; }
    public TapTarget drawShadow(boolean draw) { return this; }
    public TapTarget cancelable(boolean c) { cancelable = c; return this; }
    public TapTarget tintTarget(boolean tint) { return this; }
    public TapTarget transparentTarget(boolean transparent) { transparentTarget = transparent; return this; }
}
