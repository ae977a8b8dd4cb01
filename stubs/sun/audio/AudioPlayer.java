// Stand-in for Sun's sun.audio.AudioPlayer: the daemon thread that plays the mu-law streams
// started on it through AudioDevice.device.
package sun.audio;

import java.io.InputStream;

public final class AudioPlayer extends Thread {
    public static final AudioPlayer player = new AudioPlayer();

    static {
        player.start();
    }

    private AudioPlayer() {
        super("Audio Player");
        setDaemon(true);
    }

    public void start(InputStream in) {
        AudioDevice.device.openStream(in);
    }

    public void stop(InputStream in) {
        AudioDevice.device.closeStream(in);
    }

    public void run() {
        while (true) {
            if (AudioDevice.device.idle()) {
                AudioDevice.device.close(); // an idle device is let go
            } else {
                AudioDevice.device.open();
            }
            AudioDevice.device.play();
        }
    }
}
