/*
 * The FETCHED and ALREADY_FETCHED consequences both end in DONE.
 */
package com.caldedex.tibbilqulub;

/**
 * How a Downloader fetch ended.
 */
enum FetchResult
{
	DONE,
	FAILED
}
