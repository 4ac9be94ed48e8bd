/*
 * Callback receiving a ScrollView's new and previous scroll offsets.
 */
package com.ixverex.raw3a.ui;

import android.widget.ScrollView;

public interface ScrollChangeListener {
  void onScrollChanged(
          ScrollView scrollView,
          int x,
          int y,
          int oldX,
          int oldY
  );
}
