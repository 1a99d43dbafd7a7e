/*
 * Creates, when constructed, one MediaPlayer from the app's raw resources for each sound the
 * capture screen plays.
 */
package com.nortatec.android.sdkwrapiddk2000;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The sounds of the capture screen.
 */
public class MediaData {
	public MediaPlayer moveEyeClosePlayer;
	public MediaPlayer captureFinishedPlayer;
	public MediaPlayer eyeDetectedPlayer;
	public MediaPlayer noEyeQualifiedPlayer;
	public MediaPlayer deviceDisconnected;

	public MediaData(Context context) {
		// MediaPlayer.create returns a prepared player, or null when it cannot make one, so any of
		// these fields can be null.
		moveEyeClosePlayer = MediaPlayer.create(context, R.raw.move_eye_close);
		captureFinishedPlayer = MediaPlayer.create(context, R.raw.capture_finished);
		eyeDetectedPlayer = MediaPlayer.create(context, R.raw.eye_detected);
		noEyeQualifiedPlayer = MediaPlayer.create(context, R.raw.no_eye_qualified);
		deviceDisconnected = MediaPlayer.create(context, R.raw.device_disconnected);
	}
}
