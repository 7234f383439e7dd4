/*
 * Stand-in for Unity's activity, which Unity's Android build brings and no registry serves. It
 * lets the plug-in compile and run under Robolectric; it has no members of its own and is left
 * out of the jar.
 */
package com.unity3d.player;

/**
 * Adds nothing to Activity, unlike Unity's class, which creates the player view in onCreate.
 */
public class UnityPlayerActivity extends android.app.Activity {
}
