/*
 * Plays one track from a URL. resume starts a thread whose run calls playPass, which opens the
 * stream, has StreamBuffer check its header, and sizes the ring buffer from the rate and channels.
 * playPass then starts a second thread on the same Runnable to decode. The first thread waits
 * until the start offset is dropped, starts the AudioOutput, feeds it until decoding ends, then
 * drains and closes it. Both threads share queued, sentBytes and dropSamples under the buffer's
 * lock, and stopRequest, set by stop, ends both loops. With loop set, the first pass keeps the
 * fetched bytes and later passes replay them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Plays one track: reads the stream, decodes it on one thread and feeds the
 * output on another.
 */
public class StreamPlayer implements Runnable {
	public String path;
	public boolean keepOpen = false;
	public boolean fallback = false;
	public volatile int stopRequest = 0;
	public int checkResult = 1;
	public boolean buffering = true;
	public double progress = 0.0;
	public StreamBuffer session = null;
	public boolean active = false;

	public InputStream input;
	public volatile boolean paused = false;
	public int queued = 0;
	public byte[] ringBuffer;
	public int sentBytes = 0;
	public int skipped = 0;
	public int bufferSize;
	public boolean interleaved = false;
	public AudioOutput queue = null;
	public byte[] headerBuf = null;
	public int headerLen = 0;
	public int[] key = new int[4];
	public int sampleRate = 8000;
	public byte[] shiftTable = new byte[256];

	public URL base;
	public int timeout;
	public boolean loop;
	public int volume = 100;
	public volatile String status = "connecting";
	public String bitrateText = null;
	public int offsetMs = 0;
	public int dropSamples = 0;
	public int lengthMs = 0;
	public int playedMs = 0;
	public long startTime = 0L;
	public Thread thread = null;
	public Thread decodeThread = null;

	public StreamPlayer(URL base, URL document, Vector pending, String path, String keyText,
			int timeoutSeconds, boolean b1, boolean b2, boolean loop, boolean appendSuffix, String title) {
		this.base = base;
		this.path = path;
		this.timeout = timeoutSeconds * 1000;
		this.loop = loop;
		// the key is the first 32 hex digits of its text, as four words
		String hex = "";
		// Characters that are not hex digits are skipped, so spaces or dashes in the text do not
		// count; at most 32 digits are taken.
		for (int i = 0; keyText != null && i < keyText.length() && hex.length() < 32; i++) {
			if (Character.digit(keyText.charAt(i), 16) >= 0)
				hex += keyText.charAt(i);
		}
		// Short or absent text is padded with zeros to 32 digits, so a null text still yields four
		// words.
		hex = (hex + "00000000000000000000000000000000").substring(0, 32);
		for (int i = 0; i < 4; i++)
			this.key[i] = (int) Long.parseLong(hex.substring(8 * i, 8 * i + 8), 16);
		// mu-law exponent of each value >> 7
		for (int i = 1; i < 256; i++)
			this.shiftTable[i] = (byte) (31 - Integer.numberOfLeadingZeros(i));
	}

	public void setStreamInfo(int volume, String text) {
		this.volume = volume;
		this.bitrateText = text;
	}

	/** start offset in seconds: what lies before it is dropped */
	public void seek(int seconds) {
		this.offsetMs = seconds * 1000;
	}

	public void setPercent(int volume) {
		this.volume = volume;
		if (this.session != null)
			this.session.setVolume(volume);
	}

	/** the first call starts the track, later ones resume it */
	public synchronized void resume() {
		// Only the first call creates the thread; the startTime set here is what getDelayMs
		// measures from.
		if (this.thread == null) {
			this.active = true;
			this.startTime = System.currentTimeMillis();
			this.thread = new Thread(this);
			this.thread.start();
		} else if (this.paused) {
			this.paused = false;
			// queue is null until playPass creates it, so a resume before that only clears the
			// flag.
			if (this.queue != null)
				this.queue.playClip(this.session, false);
		}
	}

	public synchronized void pause() {
		this.paused = true;
		if (this.queue != null)
			this.queue.playClip(this.session, true);
	}

	public void stop() {
		this.stopRequest = 1;
		this.status = "";
		// Interrupting wakes both threads from their sleeps so they see stopRequest at once.
		if (this.decodeThread != null)
			this.decodeThread.interrupt();
		if (this.thread != null)
			this.thread.interrupt();
	}

	public String getStatus() {
		return this.status;
	}

	public String getBitrateText() {
		return this.bitrateText;
	}

	/** the track's length in ms, 0 until known */
	public int getLengthMs() {
		return this.lengthMs;
	}

	public int getPlaybackMs() {
		AudioOutput q = this.queue;
		StreamBuffer s = this.session;
		if (q != null && s != null && this.stopRequest == 0) {
			// Prefers the wave-out position, then the Java Sound one, else the bytes the buffer
			// has read; a negative count leaves playedMs unchanged.
			long frames = q.waveOutOutput != null ? q.getWaveOutPosition()
					: q.javaSoundOutput != null ? q.getJavaSoundPosition() : s.bytesRead;
			if (frames >= 0)
				this.playedMs = this.offsetMs + (int) (frames * 1000 / s.sampleRate);
		}
		return this.playedMs;
	}

	/** ms queued ahead of play */
	public int getBuffered() {
		AudioOutput q = this.queue;
		StreamBuffer s = this.session;
		if (q == null || s == null)
			return 0;
		// Divides by the samples per second across all channels; for example, 16000 at 8000 Hz
		// stereo is 1000 ms.
		return (int) (q.adjustForPending(this.queued) * 1000L / (s.sampleRate * s.channels));
	}

	/** ms from the start to the first sound */
	public int getDelayMs() {
		StreamBuffer s = this.session;
		// Long.MAX_VALUE in the buffer's startTime means no sound has started yet.
		if (s == null || s.startTime == Long.MAX_VALUE)
			return 0;
		return (int) (s.startTime - this.startTime);
	}

	public void run() {
		// The same Runnable serves both threads; the decode thread is told apart by identity and
		// runs only decode.
		if (Thread.currentThread() == this.decodeThread) {
			decode(this.session);
			return;
		}
		try {
			while (playPass() && this.loop && this.stopRequest == 0)
				;
		} catch (Exception e) {
			// Exceptions raised after stop come from its interrupts and are not reported; any
			// other exception marks the check failed and keeps its message as the status.
			if (this.stopRequest == 0) {
				this.checkResult = 0;
				this.status = e.toString();
			}
		}
		this.active = false;
		// Status is cleared only when no pass failed, so an error message stays readable after the
		// thread ends.
		if (this.checkResult == 1)
			this.status = "";
	}

	/** plays the track once; false where its header is refused */
	private boolean playPass() throws IOException, InterruptedException {
		final ByteArrayOutputStream kept = new ByteArrayOutputStream();
		// Only the first pass connects; later passes replay the bytes kept from it.
		if (this.headerBuf == null) {
			URLConnection c = new URL(this.base, this.path).openConnection();
			c.setConnectTimeout(this.timeout);
			c.setReadTimeout(this.timeout);
			this.input = c.getInputStream();
			if (this.loop) {
				// the first pass keeps what it reads for the later ones
				this.input = new FilterInputStream(this.input) {
					public int read() throws IOException {
						int b = super.read();
						if (b >= 0)
							kept.write(b);
						return b;
					}

					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						if (n > 0)
							kept.write(b, off, n);
						return n;
					}
				};
			}
		} else {
			this.input = new ByteArrayInputStream(this.headerBuf);
		}
		StreamBuffer buffer = new StreamBuffer(this);
		if (this.headerBuf != null) {
			buffer.parseHeader(this.headerBuf);
			this.headerLen = 32;
		}
		this.session = buffer;
		if (!buffer.readHeader()) {
			buffer.close();
			this.checkResult = 0;
			this.status = "refused: " + this.path;
			return false;
		}
		buffer.setVolume(this.volume);
		if (this.bitrateText == null)
			this.bitrateText = buffer.bitrate / 1000 + " kbps";
		int rate = buffer.sampleRate;
		int channels = buffer.channels;
		// For example, 8000 Hz mono gives 8.0, and 16000 Hz stereo gives 2.0.
		buffer.rateFactor = 64000.0 / (rate * channels);
		// 16000 samples at 8000 Hz give a length of 2000 ms.
		this.lengthMs = (int) (buffer.totalSamples * 1000L / rate);
		// One second of interleaved samples; the ring buffer holds two bytes for each.
		this.bufferSize = rate * channels;
		this.ringBuffer = new byte[this.bufferSize * 2];
		this.queued = this.sentBytes = this.skipped = 0;
		// A start at 1000 ms into an 8000 Hz mono track drops 8000 samples.
		this.dropSamples = (int) ((long) this.offsetMs * rate / 1000) * channels;
		this.queue = new AudioOutput(false, 2, this.fallback, rate, channels);
		this.status = "playing";
		this.decodeThread = new Thread(this);
		this.decodeThread.start();
		try {
			// Output starts only once the samples before the offset are dropped or the decode
			// thread has ended.
			while (this.dropSamples > 0 && this.decodeThread.isAlive())
				Thread.sleep(20L);
			boolean javaSound = this.queue.javaSoundOutput != null;
			boolean output = javaSound || this.queue.waveOutOutput != null;
			if (!output) {
				WatchdogThread watchdog = new WatchdogThread();
				watchdog.start();
				watchdog.join();
			}
			this.queue.playStream(buffer);
			this.buffering = false;
			// feed the output until the decoded samples run out, then drain it
			int n = 0;
			while (n >= 0 && this.stopRequest == 0) {
				Thread.sleep(10L);
				if (output) {
					// This is the same lock decode takes while dropping, so the feed does not see
					// queued and sentBytes half updated.
					synchronized (buffer) {
						n = javaSound ? buffer.feedJavaSound() : buffer.feedWaveOut();
					}
				} else if (buffer.closed && this.queued < 1) {
					n = -1;
				}
			}
			// Waits while adjustForPending(0) stays above zero, so the output plays what it still
			// holds before it is closed.
			while (this.stopRequest == 0 && this.queue.adjustForPending(0) > 0)
				Thread.sleep(20L);
		} finally {
			getPlaybackMs(); // keeps the last position before the output closes
			this.decodeThread.interrupt();
			this.queue.stopStream(buffer);
			if (this.queue.waveOutOutput != null)
				this.queue.stopWaveOut();
			buffer.close();
		}
		// Only the first looping pass keeps its bytes; replays read without the filter, so kept
		// stays empty.
		if (this.loop && this.headerBuf == null)
			this.headerBuf = kept.toByteArray();
		return true;
	}

	/** decodes the stream into the ring buffer, dropping what lies before the start offset */
	private void decode(StreamBuffer buffer) {
		try {
			while (this.stopRequest == 0 && buffer.decodeFrame()) {
				synchronized (buffer) {
					// Drops only as much as is both owed and queued: with 8000 to drop and 3000
					// queued, 3000 go and 5000 remain.
					int n = Math.min(this.dropSamples, this.queued);
					// Advancing sentBytes past the dropped samples wraps at bufferSize, as the
					// ring does.
					this.sentBytes = (this.sentBytes + n) % this.bufferSize;
					this.queued -= n;
					this.dropSamples -= n;
				}
				// The decoder's consumed bytes over the stream length, which reaches 1.0 when the
				// whole stream is read.
				this.progress = (double) buffer.decoder.position / buffer.streamLength;
			}
		} catch (IOException e) {
		} finally {
			try {
				buffer.close();
			} catch (IOException e) {
			}
		}
	}
}
