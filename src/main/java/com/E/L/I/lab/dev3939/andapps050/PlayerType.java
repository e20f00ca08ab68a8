/*
 * Lists the one way a track is played; its ordinal travels in the start intents.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * How AudioService plays a track. The ordinal is the PLAYER_TYPE extra of the start intents, so
 * STREAM is 0.
 */
public enum PlayerType {
	STREAM
}
