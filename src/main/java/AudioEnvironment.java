import javax.sound.sampled.AudioSystem;

import sun.audio.AudioPlayer;

public class AudioEnvironment {
	/** whether one of the outputs can be had on this VM: Win32 wave-out, Java Sound or sun.audio */
	public static boolean isSupported() {
		try {
			if (WaveOutRenderer.isSupported())
				return true;
		} catch (Throwable e) {
		}
		try {
			if (AudioSystem.getMixerInfo().length > 0)
				return true;
		} catch (Throwable e) {
		}
		try {
			return AudioPlayer.player != null;
		} catch (Throwable e) {
			return false;
		}
	}
}
