/*
 * Single-value enum naming the stream mode the audio screens use.
 */
package com.sellerex.fatawi.ramadan;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
