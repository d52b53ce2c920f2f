/*
 * Carries the four tags read from a track's file; the track-info listener copies all of them onto
 * the player except year.
 */
package com.caldedex.tibbilqulub;

/**
 * The tags read from a track's file.
 */
final class TrackInfo
{
	TrackInfo (String artist, String album, String genre, String year)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}

	final String artist;
	final String album;
	final String genre;
	final String year;
}
