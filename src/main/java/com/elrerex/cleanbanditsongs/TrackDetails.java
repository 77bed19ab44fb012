/*
 * A plain holder of three tag strings, set field by field.
 */
package com.elrerex.cleanbanditsongs;

/** The tag details the track-info dialog shows under artist, album and year. */
class TrackDetails {
    String artist;
    String album;
    String year;
}
