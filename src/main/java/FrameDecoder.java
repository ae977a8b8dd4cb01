import java.io.IOException;

public class FrameDecoder {
	public double gain = 1.0;
	public boolean convert;
	public StreamBuffer stream;
	/** bytes of the stream consumed, its 32 header bytes included */
	public int position = 32;

	public FrameDecoder(boolean convert, StreamBuffer stream) {
		this.convert = convert;
		this.stream = stream;
	}

	/**
	 * Decodes one frame into out: its 16-bit samples, or with convert mono
	 * at 8000 Hz; returns the count written, 0 at the end of the stream.
	 */
	public int decodeSamples(short[] out) throws IOException {
		byte[] b = this.stream.byteBuffer;
		if (this.position + 8 > this.stream.streamLength || read(b, 8) < 8)
			return 0;
		int frames = (b[0] & 0xFF) << 8 | b[1] & 0xFF;
		int rate = (b[2] & 0xFF) << 8 | b[3] & 0xFF;
		int channels = b[4] & 0xFF;
		int[] pcm = new int[frames * channels];
		int n = 0;
		// the samples, padded to 8 bytes, in chunks of the byte buffer
		for (int left = (pcm.length * 2 + 7) & ~7; left > 0;) {
			int chunk = Math.min(left, b.length);
			int got = read(b, chunk);
			for (int i = 0; i + 1 < got && n < pcm.length; i += 2)
				pcm[n++] = (short) (b[i] & 0xFF | b[i + 1] << 8);
			left = got < chunk ? 0 : left - chunk;
		}
		if (!this.convert) {
			for (int i = 0; i < n; i++)
				out[i] = scale(pcm[i]);
			return n;
		}
		int count = (int) ((long) (n / channels) * 8000 / rate);
		for (int i = 0; i < count; i++) {
			int frame = (int) ((long) i * rate / 8000) * channels;
			int sum = 0;
			for (int c = 0; c < channels; c++)
				sum += pcm[frame + c];
			out[i] = scale(sum / channels);
		}
		return count;
	}

	private int read(byte[] b, int count) throws IOException {
		int got = this.stream.readDecoded(b, 0, count);
		this.position += got;
		return got;
	}

	private short scale(int sample) {
		double v = sample * this.gain;
		return (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
	}
}
