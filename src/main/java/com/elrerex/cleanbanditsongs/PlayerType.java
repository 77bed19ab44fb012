package com.elrerex.cleanbanditsongs;

/**
 * How podcast episodes are played.
 */
public enum PlayerType {
    /** Played from the network as they load. */
    STREAM
}
