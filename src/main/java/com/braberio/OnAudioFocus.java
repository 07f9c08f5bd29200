/*
 * Forwards system audio focus changes to native code, with one native method each for gain, loss,
 * transient loss and duckable transient loss. Other focus codes are ignored.
 */
package com.braberio;

import android.media.AudioManager;

class OnAudioFocus implements AudioManager.OnAudioFocusChangeListener 
{
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				audioFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				audioFocusLost();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				audioFocusLostTransient();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				audioFocusLostCanDuck();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Bodies are in native code; calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	private static native void audioFocusLost();
	private static native void audioFocusGained();
	private static native void audioFocusLostTransient();
	private static native void audioFocusLostCanDuck();
}
