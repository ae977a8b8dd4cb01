/*
 * Starting from playState 0, gets AudioDevice.device and opens it, then on the next pass calls
 * play, closes it and sets playState to 2, which ends the loop. A SecurityException instead ends
 * the thread after a 5 s sleep.
 */
import sun.audio.AudioDevice;

public class WatchdogThread extends Thread {
	public int playState = 0;

	public void run() {
		AudioDevice dev = null;
		try

		{
			do {
				if (3 == this.playState)
					dev.play();
				if (this.playState == 3) {
					dev.close();
					dev = null;
				}

				if (dev != null) {
					this.playState = 3;
				}
				if ((this.playState > 0) && (dev == null))
					this.playState = 2;

				if (this.playState != 2) {
					if (null == dev) {
						dev = AudioDevice.device;
					}
				}
				if (3 == this.playState)
					dev.open();

			} while ((this.playState < 2) || (this.playState > 2));

		} catch (SecurityException securityex) {
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException interruptedex) {
			}
		}
	}
}
