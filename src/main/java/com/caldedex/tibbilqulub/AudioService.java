/*
 * Static state shared across threads: both playlist callbacks simply replace playlist, and
 * setTrackInfo overwrites all eight track fields in one call.
 */
package com.caldedex.tibbilqulub;

/**
 * Keeps what the playlist managers and the player tell it: the last playlist loaded or expanded
 * and the info of the track last shown. It plays nothing.
 */
final class AudioService
{
	static void onPlaylistLoaded (Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded (Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void setTrackInfo (String title, String artist, String album, String genre, String year, String comment, String description, String location)
	{
		trackTitle = title;
		trackArtist = artist;
		trackAlbum = album;
		trackGenre = genre;
		trackYear = year;
		trackComment = comment;
		trackDescription = description;
		trackLocation = location;
	}

	/**
	 * volatile, so a value written on one thread, as by
	 * AudioplayerActivity.updateServiceTrackInfo, is seen by readers on other threads.
	 */
	static volatile Playlist playlist;
	static volatile String trackTitle;
	static volatile String trackArtist;
	static volatile String trackAlbum;
	static volatile String trackGenre;
	static volatile String trackYear;
	static volatile String trackComment;
	static volatile String trackDescription;
	static volatile String trackLocation;
}
