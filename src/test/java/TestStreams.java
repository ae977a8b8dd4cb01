import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Makes test streams and reads back what the stand-in sound card recorded. */
public class TestStreams {
	static final File DIR = new File("target/streams");
	static final int[] NO_KEY = new int[4];

	/** a rising tone of the given frames, interleaved, each channel its own pitch */
	static short[] tone(int rate, int channels, int frames) {
		short[] s = new short[frames * channels];
		for (int i = 0; i < s.length; i++) {
			double t = (double) (i / channels) / rate;
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * ((440 + 220 * (i % channels)) * t + 300 * t * t)));
		}
		return s;
	}

	/** a stream of the samples, encrypted with the key; checksum 0 marks a stream without key */
	static byte[] stream(int rate, int channels, short[] samples, int[] key, int checksum) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int at = 0; at < samples.length; at += 1024 * channels) {
			int n = Math.min(1024 * channels, samples.length - at);
			byte[] f = new byte[8 + ((n * 2 + 7) & ~7)];
			put(f, 0, n / channels, 2);
			put(f, 2, rate, 2);
			f[4] = (byte) channels;
			for (int i = 0; i < n; i++) {
				f[8 + 2 * i] = (byte) samples[at + i];
				f[9 + 2 * i] = (byte) (samples[at + i] >> 8);
			}
			frames.write(f, 0, f.length);
		}
		byte[] b = new byte[32 + frames.size()];
		System.arraycopy("DNY3".getBytes(), 0, b, 0, 4);
		put(b, 4, b.length, 4);
		b[8] = (byte) Math.min(255, rate * channels * 16 / 4000);
		b[9] = (byte) channels;
		put(b, 10, rate, 2);
		put(b, 12, checksum, 4);
		put(b, 16, samples.length / channels, 4);
		System.arraycopy(frames.toByteArray(), 0, b, 32, frames.size());
		for (int i = 32; i < b.length; i += 8)
			BlockCipher.process(b, key, i, 1, 17);
		return b;
	}

	static void put(byte[] b, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			b[at + i] = (byte) (value >> (8 * (bytes - 1 - i)));
	}

	/** writes the stream to a file of the test folder and gives its name */
	static String write(String name, byte[] stream) throws IOException {
		DIR.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		out.write(stream);
		out.close();
		return name;
	}

	static void clearCard() {
		for (File f : card())
			f.delete();
	}

	static File[] card() {
		File[] files = new File("target").listFiles((d, n) -> n.startsWith("soundcard.raw"));
		Arrays.sort(files);
		return files;
	}

	/** the 16-bit samples that the sound card played, opening after opening */
	static short[] played() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		try {
			for (File f : card())
				all.write(Files.readAllBytes(f.toPath()));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		byte[] b = all.toByteArray();
		short[] s = new short[b.length / 2];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) (b[2 * i] & 0xFF | b[2 * i + 1] << 8);
		return s;
	}

	/** the index where the samples start within what was played, or -1 */
	static int find(short[] played, short[] samples, int from) {
		for (int i = from; i + samples.length <= played.length; i++) {
			int j = 0;
			while (j < samples.length && played[i + j] == samples[j])
				j++;
			if (j == samples.length)
				return i;
		}
		return -1;
	}

	/**
	 * presses OK on the message dialog that shows within 5 s, once a thread waits in its modal loop (a press before
	 * that hides the dialog and leaves the thread that shows it waiting for good); false where none shows
	 */
	static boolean pressOk() throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Log && w.isShowing() && Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
						&& Arrays.stream(t.getValue()).anyMatch(at -> at.getClassName().equals("java.awt.WaitDispatchSupport")))) {
					Button ok = ((Log) w).okButton;
					EventQueue.invokeAndWait(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "")));
					return true;
				}
			}
		}
		return false;
	}

	/** waits up to 10 s for the condition */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		return condition.getAsBoolean();
	}

	/** writes the sample playlist of the start: java -cp target/classes:target/test-classes TestStreams DIR */
	public static void main(String[] args) throws IOException {
		String[] names = { "sample1.dny", "sample2.dny" };
		for (int i = 0; i < names.length; i++) {
			FileOutputStream out = new FileOutputStream(new File(args[0], names[i]));
			out.write(stream(22050, 2 - i, tone(22050, 2 - i, 22050 * 3), NO_KEY, 0));
			out.close();
		}
	}
}
