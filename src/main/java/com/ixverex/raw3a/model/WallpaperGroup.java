package com.ixverex.raw3a.model;

/**
 * Wallpaper with a title and an index, used to group items.
 */
public class WallpaperGroup extends Wallpaper
{
	private int		index;
	private String title;

	public WallpaperGroup()
	{
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(final int index)
	{
		this.index = index;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}
}
