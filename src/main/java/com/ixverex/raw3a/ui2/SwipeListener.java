/*
 * Feeds each touch event to a GestureDetector and turns a fling into one of four direction
 * callbacks, which do nothing here and are meant to be overridden by subclasses.
 */
package com.ixverex.raw3a.ui2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener
{

	private final GestureDetector detector;

	public SwipeListener(Context ctx)
	{
		detector = new GestureDetector(ctx, new FlingDetector());
	}

	public void onSwipeLeft()
	{
	}

	public void onSwipeRight()
	{
	}

	public void onSwipeUp()
	{

	}

	public void onSwipeDown()
	{

	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return detector.onTouchEvent(event);
	}

	private final class FlingDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(final MotionEvent e)
		{
			// Returning true on the down event keeps the detector tracking the gesture; without it
			// no fling would be reported.
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
		{
			boolean result = false;
			float diffY;
			float diffX;
			try
			{
				diffY = e2.getY() - e1.getY();
				diffX = e2.getX() - e1.getX();
				// The larger axis wins: diffX 150, diffY -40, velocityX 500 gives onSwipeRight,
				// while diffX 80 on the same axis calls nothing because 80 is not above 100.
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffX > 0)
						{
							onSwipeRight();
						}
						else
						{
							onSwipeLeft();
						}
					}
				}
				else
				{
					if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffY > 0)
						{
							onSwipeDown();
						}
						else
						{
							onSwipeUp();
						}
					}
				}
				// True is returned whenever no exception occurred, even if neither threshold was
				// met and no callback ran.
				result = true;
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			return result;
		}
	}
	/**
	 * Minimum travel in pixels and minimum speed in pixels per second; both must be exceeded on
	 * the dominant axis.
	 */
	private static final int	SWIPE_THRESHOLD			= 100;
	private static final int	SWIPE_VELOCITY_THRESHOLD	= 100;
}
