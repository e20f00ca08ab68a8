/*
 * Plain holder for three tag values in public mutable fields.
 */
package com.E.L.I.lab.dev3939.andapps050;

/** The tags of an audio file; any of them may be null. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
