// Stand-in for the TapTargetView of the tap-target library (served only for androidx, which can't join the support
// library here): a dimmed overlay over the activity showing the target's title and description, with a clickable
// circle over the target. A click on the circle reports onTargetClick; a click elsewhere reports onTargetCancel
// when the target is cancelable.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adds a full-window dimmed overlay to the activity's decor view. The overlay holds a vertically
 * centred text panel and a tappable circle that onLayout moves over the target view. Taps on the
 * circle, or on the overlay when cancelable, go to the Listener, whose defaults dismiss the
 * overlay. Unlike the library, which animates in and draws an outer circle around the target with
 * its text placed beside it, this stub has no animation and keeps the text in a fixed panel.
 */
public class TapTargetView extends FrameLayout {
    private final TapTarget target;
    private final Listener listener;
    private final View targetView;
    private boolean visible = true;

    TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        int dim = target.dimColorRes != 0 ? color(target.dimColorRes) : Color.BLACK;
        setBackgroundColor((dim & 0x00FFFFFF) | 0xB0000000);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        texts.setPadding(pad, pad, pad, pad);
        texts.setBackgroundColor(target.outerCircleColorIsInt ? target.outerCircleColorInt
                : target.outerCircleColorRes != 0 ? color(target.outerCircleColorRes) : Color.DKGRAY);
        texts.addView(text(target.title, target.titleTextSize, target.titleTextColorRes));
        if (target.description != null)
            texts.addView(text(target.description, target.descriptionTextSize, target.descriptionTextColorRes));
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        targetView = new View(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(target.transparentTarget ? Color.TRANSPARENT
                : target.targetCircleColorRes != 0 ? color(target.targetCircleColorRes) : Color.WHITE);
        targetView.setBackground(circle);
        targetView.setOnClickListener(v -> { if (visible) TapTargetView.this.listener.onTargetClick(TapTargetView.this); });
        addView(targetView, new LayoutParams(dp(88), dp(88), Gravity.CENTER));

        setOnClickListener(v -> {
            if (visible && target.cancelable) TapTargetView.this.listener.onTargetCancel(TapTargetView.this);
        });
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        TapTargetView view = new TapTargetView(activity, target, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** The clickable circle drawn over the target. */
    public View getTargetView() { return targetView; }

    /** Removes the overlay and reports onTargetDismissed once. */
    public void dismiss(boolean userInitiated) {
        if (!visible) return;
        visible = false;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        listener.onTargetDismissed(this, userInitiated);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View anchor = target.targetView();
        if (anchor == null || anchor.getWidth() == 0) return; // stays centred
        int[] at = new int[2], self = new int[2];
        anchor.getLocationInWindow(at);
        getLocationInWindow(self);
        int size = Math.max(targetView.getWidth(), Math.max(anchor.getWidth(), anchor.getHeight()));
        int l = at[0] - self[0] + (anchor.getWidth() - size) / 2, t = at[1] - self[1] + (anchor.getHeight() - size) / 2;
        targetView.layout(l, t, l + size, t + size);
    }

    private TextView text(CharSequence s, int sp, int colorRes) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        int res = colorRes != 0 ? colorRes : target.textColorRes;
        tv.setTextColor(res != 0 ? color(res) : Color.WHITE);
        return tv;
    }

    private int color(int res) { return ContextCompat.getColor(getContext(), res); }
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    public static class Listener {
        public void onTargetClick(TapTargetView view) { view.dismiss(true); }
        public void onTargetCancel(TapTargetView view) { view.dismiss(false); }
        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {}
    }
}
