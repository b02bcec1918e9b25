/*
 * Plain holder of three strings; any field left unset stays null.
 */
package com.sellerex.fatawi.ramadan;

/**
 * Track details shown in the track info dialog beside the item's own title and description.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
