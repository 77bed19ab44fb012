package com.elrerex.cleanbanditsongs;

/**
 * Type of the parties that follow the audio cache. AudioCacheService implements it and the screen
 * keeps one as its loading indicator; nothing calls a member through it, so it declares none.
 */
public interface AudioCacheListener {
}
