package com.ixverex.raw3a.model;

/**
 * Plain holder for category fields; only the image file name feeds the two URL getters.
 */
public class Category
{
	private int		id;
	private String name;
	private String imageName;
	private int		count;
	private boolean visible;
	private boolean featured;
	private String	slug;
	private int		height;
	private int		width;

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

	public void setVisible(final boolean visible)
	{
		this.visible = visible;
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

	public void setFeatured(final boolean featured)
	{
		this.featured = featured;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setSlug(final String slug)
	{
		this.slug = slug;
	}

	public void setHeight(final int height)
	{
		this.height = height;
	}

	/**
	 * Thumbnail URL is the fixed thumb folder plus imageName; a null imageName yields a URL ending
	 * in "null".
	 */
	public String getThumbUrl()
	{
		return "https://images.example/upload/category/thumb/" + imageName;
	}

	public void setWidth(final int width)
	{
		this.width = width;
	}

	/**
	 * Full-size URL uses the same file name without the thumb folder.
	 */
	public String getImageUrl()
	{
		return "https://images.example/upload/category/" + imageName;
	}

	public int getCount()
	{
		return count;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isFeatured()
	{
		return featured;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	public String getSlug()
	{
		return slug;
	}
}
