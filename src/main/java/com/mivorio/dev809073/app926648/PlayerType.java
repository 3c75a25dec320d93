/*
 * A single constant, so every PLAYER_TYPE extra is ordinal 0.
 */
package com.mivorio.dev809073.app926648;

/**
 * How AudioService plays; sent as the PLAYER_TYPE extra by its ordinal.
 */
public enum PlayerType
{
	STREAM
}
