/*
 * One player type, STREAM, which is also the settings default.
 */
package com.mivorio.dev842139.app993482;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
