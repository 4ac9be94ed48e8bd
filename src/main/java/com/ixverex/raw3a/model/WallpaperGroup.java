package com.ixverex.raw3a.model;

/**
 * History row: a wallpaper with the action taken on it and the gender of its category.
 */
public class WallpaperGroup extends Wallpaper
{
	private int		action;
	private String gender;

	public WallpaperGroup()
	{
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(final int action)
	{
		this.action = action;
	}

	public void setGender(final String gender)
	{
		this.gender = gender;
	}

	public String getGender()
	{
		return gender;
	}
}
