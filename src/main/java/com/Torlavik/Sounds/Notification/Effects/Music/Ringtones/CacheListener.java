package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The type of the audio cache as a screen holds it. It has no members of its own.
 */
public interface CacheListener {
}
