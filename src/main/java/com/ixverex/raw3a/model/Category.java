/*
 * Holds one category's id, name, image file name, image count, new-image and subscription flags,
 * gender and two int colours, filled through setters after the no-argument constructor. The image
 * file name is the only input to both URL getters, which append it to fixed thumbnail and
 * full-size upload paths.
 */
package com.ixverex.raw3a.model;

public class Category
{
	private int		id;
	private String name;
	private String imageName;
	private int		count;
	private boolean newImages;
	private boolean subscribed;
	private String	gender;
	private int		colour;
	private int		contrastColour;

	public Category()
	{
	}

	public int getId()
	{
		return id;
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public void setNewImages(final boolean newImages)
	{
		this.newImages = newImages;
	}

	public String getName()
	{
		return name;
	}

	public void setCount(final int count)
	{
		this.count = count;
	}

	public void setImageName(final String imageName)
	{
		this.imageName = imageName;
	}

	public void setSubscribed(final boolean subscribed)
	{
		this.subscribed = subscribed;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setGender(final String gender)
	{
		this.gender = gender;
	}

	public void setColour(final int colour)
	{
		this.colour = colour;
	}

	/**
	 * Plain concatenation: with imageName "a.jpg" this gives the thumb path ending in
	 * "/thumb/a.jpg"; an unset name yields the literal text "null".
	 */
	public String getThumbUrl()
	{
		return "https://images.example/upload/category/thumb/" + imageName;
	}

	public void setContrastColour(final int contrastColour)
	{
		this.contrastColour = contrastColour;
	}

	/**
	 * Same base path as getThumbUrl without the "thumb/" segment.
	 */
	public String getImageUrl()
	{
		return "https://images.example/upload/category/" + imageName;
	}

	public int getCount()
	{
		return count;
	}

	public boolean hasNewImages()
	{
		return newImages;
	}

	public boolean isSubscribed()
	{
		return subscribed;
	}

	public int getColour()
	{
		return colour;
	}

	public int getContrastColour()
	{
		return contrastColour;
	}

	public String getGender()
	{
		return gender;
	}
}
