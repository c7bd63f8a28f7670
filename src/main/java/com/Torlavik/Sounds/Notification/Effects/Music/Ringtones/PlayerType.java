package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The kinds of player a screen can ask AudioService for.
 */
public enum PlayerType {
    STREAM
}
