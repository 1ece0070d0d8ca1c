package de.galdebex.android.lunamas.push.model;

/**
 * dispatch passes these around as ordinals, so the constant order must stay fixed.
 */
public enum PushResult {
	// No push handler is registered
	NOT_REGISTERED,
	// Message should be aborted
	ABORT,
	// Message processing continues
	CONTINUE
}
