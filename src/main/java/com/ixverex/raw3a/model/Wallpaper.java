/*
 * Holds one wallpaper's id, file name, total, tag ids, premium flag and download and like counts,
 * in public fields that the setters and getters also reach. Image and thumbnail URLs are built
 * from the file name alone. A Parcel can rebuild an instance through CREATOR, which calls the
 * private constructor that reads the fields in a fixed order.
 */
package com.ixverex.raw3a.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Wallpaper implements Serializable
{
	/**
	 * Each call to createFromParcel builds a new instance through the private Parcel constructor;
	 * newArray only allocates an empty array of the requested size.
	 */
	public static final Parcelable.Creator<Wallpaper>
		CREATOR =
		new Parcelable.Creator<Wallpaper>()
		{
			@Override
			public Wallpaper createFromParcel(Parcel source)
			{
				return new Wallpaper(source);
			}

			@Override
			public Wallpaper[] newArray(int size)
			{
				return new Wallpaper[size];
			}
		};
	private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
	public  int                     id;
	public  String                  fileName;
	public  int                     total;
	public  List<Integer>           tagIds;
	public  boolean                 premium;
	public  int                     downloads;
	public  int                     likes;

	public Wallpaper()
	{
	}

	/**
	 * Reads int, string, int, list, int, int, int in that order, so the parcel must have been
	 * written in exactly this order or the fields shift.
	 */
	private Wallpaper(Parcel source)
	{
		id = source.readInt();
		fileName = source.readString();
		total = source.readInt();
		tagIds = new ArrayList<>();
		// The list is created first because readList appends into an existing list rather than
		// returning one.
		source.readList(tagIds, Integer.class.getClassLoader());
		// Premium travels as an int; only the value 1 maps to true, so 0 or any other value means
		// false.
		premium = source.readInt() == 1;
		downloads = source.readInt();
		likes = source.readInt();
	}

	public void setTagIds(final List<Integer> tagIds)
	{
		this.tagIds = tagIds;
	}

	public void setPremium(final boolean premium)
	{
		this.premium = premium;
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public void setFileName(final String fileName)
	{
		this.fileName = fileName;
	}

	public int getId()
	{
		return id;
	}

	public void setTotal(final int total)
	{
		this.total = total;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Creates the list on first use, so tags can be added without calling setTagIds first.
	 */
	public void addTagId(final int tagId)
	{
		if (tagIds == null)
		{
			tagIds = new ArrayList<>();
			tagIds.add(tagId);
		}
		else
		{
			tagIds.add(tagId);
		}
	}

	public String getThumbUrl()
	{
		// With fileName "w.jpg" this yields the thumb path ending in "/thumb/w.jpg"; getImageUrl
		// uses the same base without "thumb/".
		return "https://images.example/upload/thumb/" + this.fileName;
	}

	public void setDownloads(final int downloads)
	{
		this.downloads = downloads;
	}

	public String getImageUrl()
	{
		return "https://images.example/upload/" + this.fileName;
	}

	public void setLikes(final int likes)
	{
		this.likes = likes;
	}

	public int getTotal()
	{
		return total;
	}

	public List<Integer> getTagIds()
	{
		return tagIds;
	}

	public int getFirstTagId()
	{
		// An empty list yields 0 instead of throwing, so callers get 0 when there are no tags.
		return tagIds.size() > 0 ? tagIds.get(0) : 0;
	}

	public boolean isPremium()
	{
		return premium;
	}

	public int getDownloads()
	{
		return downloads;
	}

	public int getLikes()
	{
		return likes;
	}
}
