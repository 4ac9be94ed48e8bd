/*
 * Static helpers for converting dp to pixels, running scale animations on views and checking
 * whether external storage is mounted.
 */
package com.ixverex.raw3a.ui2;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class ViewUtils
{
	private static int	offset	= 0;
	private static int	count	= 0;

	public static float dpToPx(Context ctx, float dp)
	{
		// Pixels equal dp times the display density, so 16 dp at density 2.0 becomes 32 px.
		return  ctx.getResources()
		         .getDisplayMetrics()
		         .density * dp;
	}

	private static ViewPropertyAnimator animateView(View view, int delay, int x, int y)
	{
		return view.animate()
		         .setStartDelay(delay)
		         .scaleX(x)
		         .scaleY(y);
	}

	public static void resetScaleY(View view)
	{
		// Pivot at the top edge means a later expand grows the view downward from its top.
		view.setScaleY(0F);
		view.setPivotY(0F);
	}

	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static ViewPropertyAnimator shrink(View view)
	{
		return animateView(view, 0, 0, 0);
	}

	public static ViewPropertyAnimator collapseY(View view)
	{
		// Keeps full width and flattens the height to zero; shrink zeroes both axes and expand
		// restores both to 1.
		return animateView(view, 0, 1, 0);
	}

	public static ViewPropertyAnimator expand(View view)
	{
		return view.animate()
		         .setStartDelay(0)
		         .scaleX(1)
		         .scaleY(1);
	}
}
