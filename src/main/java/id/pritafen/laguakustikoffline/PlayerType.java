/*
 * A single-constant enum, so every PLAYER_TYPE value is 0.
 */
package id.pritafen.laguakustikoffline;

/**
 * How the app plays audio. Its ordinal goes into the PLAYER_TYPE extras (STREAM = 0).
 */
public enum PlayerType {
    STREAM
}
