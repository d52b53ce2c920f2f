/*
 * Immutable value for one track: the constructor sets the four strings once and checks none of
 * them, so any may be null.
 */
package com.caldedex.tibbilqulub;

/**
 * One track of a playlist: where its audio is, and the text shown for it.
 */
public class AudioItem
{
	AudioItem (String location, String title, String description, String type)
	{
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	final String location;
	final String title;
	final String description;
	final String type;
}
