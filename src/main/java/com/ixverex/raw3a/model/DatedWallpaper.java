/*
 * Wallpaper plus a timestamp kept as a primitive long.
 */
package com.ixverex.raw3a.model;

public class DatedWallpaper extends Wallpaper
{
	private long timestamp;

	public DatedWallpaper()
	{
	}

	public void setTimestamp(final Long timestamp)
	{
		// The boxed Long is unboxed here, so a null argument throws NullPointerException.
		this.timestamp = timestamp;
	}
}
