// Stand-in for Sun's sun.audio.AudioDevice: plays 8 kHz mono mu-law streams, mixed, in real time
// through a Java Sound line (16-bit signed PCM), using the JDK's own mu-law converter.
package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class AudioDevice {
    public static final AudioDevice device = new AudioDevice();
    private static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
    private static final AudioFormat PCM = new AudioFormat(8000, 16, 1, true, false);
    private final Hashtable<InputStream, AudioInputStream> streams = new Hashtable<InputStream, AudioInputStream>();
    private SourceDataLine line;
    private long due; // System.nanoTime() when what was written has played

    private AudioDevice() {
    }

    /** The converter only ever calls in.read(byte[], int, int). */
    synchronized void openStream(InputStream in) {
        if (!streams.containsKey(in)) {
            streams.put(in, AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
                    new AudioInputStream(in, ULAW, AudioSystem.NOT_SPECIFIED)));
        }
    }

    synchronized void closeStream(InputStream in) {
        streams.remove(in);
    }

    synchronized boolean idle() {
        return streams.isEmpty();
    }

    public synchronized void open() {
        if (line == null) {
            try {
                line = AudioSystem.getSourceDataLine(PCM);
                line.open(PCM);
                line.start();
            } catch (Exception e) { // no sound card: streams are still consumed in real time
                line = null;
            }
        }
    }

    /** Plays about 0.1 s from each stream started, or sleeps 20 ms when there is none. */
    public void play() {
        InputStream[] ins;
        synchronized (this) {
            ins = streams.keySet().toArray(new InputStream[0]);
        }
        byte[] chunk = new byte[1600]; // 0.1 s of PCM
        int[] mix = new int[chunk.length / 2];
        int samples = 0;
        for (int i = 0; i < ins.length; i++) {
            AudioInputStream pcm;
            synchronized (this) {
                pcm = streams.get(ins[i]);
            }
            int n = -1;
            try {
                n = pcm == null ? 0 : pcm.read(chunk, 0, chunk.length);
            } catch (Exception e) {
            }
            if (n < 0) {
                closeStream(ins[i]);
            }
            for (int j = 0; j < n / 2; j++) {
                mix[j] += (short) ((chunk[2 * j] & 0xff) | (chunk[2 * j + 1] << 8));
            }
            samples = Math.max(samples, n / 2);
        }
        long sleep = 20;
        if (samples > 0) {
            for (int j = 0; j < samples; j++) {
                int s = Math.max(-32768, Math.min(32767, mix[j]));
                chunk[2 * j] = (byte) s;
                chunk[2 * j + 1] = (byte) (s >> 8);
            }
            synchronized (this) {
                if (line != null) {
                    line.write(chunk, 0, 2 * samples);
                }
                long now = System.nanoTime();
                due = Math.max(now, due) + samples * 125000L; // 1/8000 s per sample
                sleep = (due - now) / 1000000;
            }
        }
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
        }
    }

    public synchronized void close() {
        if (line != null) {
            line.drain();
            line.close();
            line = null;
        }
    }
}
