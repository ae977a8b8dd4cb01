/*
 * Sits between a StreamPlayer's input and its audio outputs. It reads and checks a 32-byte stream
 * header, decrypts payload in 8-byte blocks and decodes frames through FrameDecoder. Decoded audio
 * goes into the player's ring buffer, where skipped is the write index, sentBytes the read index
 * and queued the fill count. Output is 16-bit samples when the queue has a Java Sound or waveOut
 * output, and resampled mu-law bytes otherwise. read, readByte, feedJavaSound and feedWaveOut
 * drain the buffer. readHeader or parseHeader must run before decodeFrame, because it creates the
 * decoder and work buffers. The synchronized readers and writers hand off through wait and
 * notifyAll on this object.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class StreamBuffer extends FilterInputStream {
	/**
	 * Count of units drained by the read and feed paths; startPosition snapshots it at the first
	 * transfer.
	 */
	public int bytesRead = 0;
	public byte lastByte = 127;
	/**
	 * Stays 1 until a bulk transfer happens and is set back to 1 by a paused read, so the next
	 * transfer restamps startTime and startPosition.
	 */
	public volatile int firstRead = 1;
	public volatile int startPosition = 0;
	public volatile long startTime = Long.MAX_VALUE;
	public boolean closed = false;
	public boolean headerRead = false;
	public boolean headerInvalid = false;
	public Thread readerThread = null;
	public Thread writerThread = null;
	public boolean inputClosed = false;
	public boolean hasChecksum = false;
	public byte[] magic = new byte[4];
	/**
	 * Starts at 200 only to size byteBuffer in readHeader; decodeFrame then replaces it with each
	 * frame's decoded sample count.
	 */
	public int samplesPerFrame = 200;
	public int channels;
	public int bitrate;
	public int sampleRate;
	public int checksum;
	public int streamLength;
	public int totalSamples;
	public FrameDecoder decoder;
	public short[] sampleBuffer;
	public byte[] byteBuffer;
	public int bytesFetched = 0;
	public int pendingFrames = 0;
	public int frameCount = 0;
	public int samplesDecoded = 0;
	public StreamPlayer state;
	public boolean stopping = false;
	public double rateFactor;

	/**
	 * Volume is a percentage, so 50 gives a gain of 0.5; it is ignored until readHeader has
	 * created the decoder.
	 */
	public void setVolume(int vol) {
		if (this.decoder != null)
			this.decoder.gain = vol / 100.0;
	}

	public StreamBuffer(StreamPlayer state) {
		super(state.input);
		this.state = state;
	}

	/**
	 * Setting closed and notifying wakes any thread waiting in readByte or writeByte, which then
	 * returns instead of waiting again.
	 */
	public synchronized void close() throws IOException {
		if (!this.inputClosed) {
			super.close();
			this.closed = true;
			notifyAll();
		}
	}

	/**
	 * While paused it returns 127 without consuming anything. Once the writer thread is seen dead,
	 * the 201st empty pass throws, after roughly 10 s of 50 ms waits. The returned byte is masked
	 * to 0..255, so -1 only means closed and empty.
	 */
	public synchronized int readByte() throws IOException {
		int i = 200;
		if (this.state.paused) {
			return 127;
		}
		while (this.state.queued < 1) {
			this.readerThread = Thread.currentThread();

			if (this.writerThread != null && !this.writerThread.isAlive()) {
				i--;
				if (i < 0) {
					throw new IOException(unscramble(""));
				}
			}
			if (this.closed)
				return -1;
			notifyAll();
			try {
				wait(50L);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		this.lastByte = this.state.ringBuffer[this.state.sentBytes];
		this.bytesRead += 1;
		this.state.queued -= 1;
		this.state.sentBytes += 1;
		// Wraps the read index, for example sentBytes 999 in a buffer of 1000 becomes 0.
		this.state.sentBytes %= this.state.bufferSize;
		return this.lastByte & 0xFF;
	}

	/**
	 * Blocks for the first byte through readByte, then copies at most min(queued, count - 1) more
	 * without waiting. For example, count 10 with 4 queued after the first byte returns 5.
	 */
	public synchronized int read(byte[] b, int offset, int count)
			throws IOException {
		if (count < 1) {
			return 0;
		}
		if ((this.state.queued < 1) && (this.closed)) {
			return -1;
		}
		if (this.state.paused) {
			this.firstRead = 1;
			for (int i = 0; i < count; i++) {
				b[(offset + i)] = 127;
			}
			return count;
		}

		int i = readByte();
		if (i < 0)
			return -1;
		b[offset] = (byte) i;
		offset++;
		count--;

		int available = this.state.queued < count ? this.state.queued : count;

		if (available == 0) {
			return 1;
		}
		int remaining = available;
		if (count > 400)
			this.state.interleaved = true;
		// Copies in at most two pieces split at the ring's end, for example bufferSize 1000,
		// sentBytes 900 and 250 wanted copies 100 bytes, then 150 bytes from index 0.
		while (remaining > 0) {
			int usable = this.state.bufferSize - this.state.sentBytes;

			int copyCount = remaining < usable ? remaining : usable;

			System.arraycopy(this.state.ringBuffer, this.state.sentBytes, b,
					offset, copyCount);

			remaining -= copyCount;
			offset += copyCount;

			this.state.sentBytes += copyCount;
			this.state.sentBytes %= this.state.bufferSize;
		}

		if (this.firstRead == 1) {
			// bytesRead already includes the byte taken by readByte above.
			this.startPosition = this.bytesRead;
			this.startTime = System.currentTimeMillis();
		}
		this.firstRead = 0;
		this.state.queued -= available;
		this.bytesRead += available;

		this.lastByte = b[(offset - 1)];

		return (available + 1);
	}

	/**
	 * Waits in one-second steps while the buffer is full. It throws once the reader thread is seen
	 * dead, and returns without storing the byte if the stream has been closed.
	 */
	public synchronized void writeByte(byte b) throws IOException {
		this.writerThread = Thread.currentThread();

		while (this.state.queued >= this.state.bufferSize) {
			if ((this.readerThread != null) && (!this.readerThread.isAlive())) {
				throw new IOException(unscramble(""));
			}
			notifyAll();
			if (this.closed)
				return;
			try {
				wait(1000L);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		this.state.ringBuffer[this.state.skipped] = b;
		this.state.queued += 1;
		this.state.skipped += 1;
		this.state.skipped %= this.state.bufferSize;
	}

	/**
	 * Returns 0 with no Java Sound output, no room reported by available() or when paused, -1 when
	 * empty and closed, and 1 when nothing is queued but the stream is still open. Otherwise it
	 * returns how many samples it sent.
	 */
	public int feedJavaSound() {
		if (this.state.queue.javaSoundOutput == null) {
			return 0;
		}
		int nReadOpt = this.state.queue.available();

		if (nReadOpt < 1) {
			return 0;
		}
		if ((this.state.queued < 1) && (this.closed)) {
			return -1;
		}
		if (this.state.paused) {
			return 0;
		}

		int count = this.state.queued < nReadOpt ? this.state.queued
				: nReadOpt;

		if (count == 0) {
			return 1;
		}
		int remaining = count;
		while (remaining > 0) {
			int i_usable = this.state.bufferSize - this.state.sentBytes;

			int n_toRead = remaining < i_usable ? remaining : i_usable;

			// Offsets and lengths are doubled because writeShort stores each queued sample as two
			// bytes.
			this.state.queue.writeJavaSound(this.state.ringBuffer,
					2 * this.state.sentBytes, 2 * n_toRead);

			remaining -= n_toRead;

			this.state.sentBytes += n_toRead;
			this.state.sentBytes %= this.state.bufferSize;
		}

		if (this.firstRead == 1) {
			this.startPosition = this.bytesRead;
			this.startTime = System.currentTimeMillis();
		}
		this.firstRead = 0;
		this.state.queued -= count;
		this.bytesRead += count;

		return count;
	}

	/**
	 * Does the same as feedJavaSound, but writes to the waveOut output.
	 */
	public int feedWaveOut() {
		if (this.state.queue.waveOutOutput == null) {
			return 0;
		}
		int nReadOpt = this.state.queue.available();

		if (nReadOpt < 1) {
			return 0;
		}
		if ((this.state.queued < 1) && (this.closed)) {
			return -1;
		}
		if (this.state.paused) {
			return 0;
		}

		int count = this.state.queued < nReadOpt ? this.state.queued
				: nReadOpt;

		if (count == 0) {
			return 1;
		}
		int remaining = count;
		while (remaining > 0) {
			int i_usable = this.state.bufferSize - this.state.sentBytes;

			int n_toRead = remaining < i_usable ? remaining : i_usable;

			this.state.queue.writeWaveOut(this.state.ringBuffer,
					2 * this.state.sentBytes, 2 * n_toRead);

			remaining -= n_toRead;

			this.state.sentBytes += n_toRead;
			this.state.sentBytes %= this.state.bufferSize;
		}

		if (this.firstRead == 1) {
			this.startPosition = this.bytesRead;
			this.startTime = System.currentTimeMillis();
		}
		this.firstRead = 0;
		this.state.queued -= count;
		this.bytesRead += count;

		return count;
	}

	/**
	 * Unlike writeByte, it only waits for room and does not stop for a closed stream or a dead
	 * reader.
	 */
	public synchronized void writeShort(short s) throws IOException {
		while (this.state.queued >= this.state.bufferSize) {
			notifyAll();
			try {
				wait(1000L);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		// Stores the sample little-endian, so 0x1234 puts 0x34 at index 2k and 0x12 at 2k+1.
		this.state.ringBuffer[(this.state.skipped * 2)] = (byte) (s & 0xFF);

		this.state.ringBuffer[(this.state.skipped * 2 + 1)] = (byte) (s >> 8 & 0xFF);

		this.state.queued += 1;
		this.state.skipped += 1;
		this.state.skipped %= this.state.bufferSize;
	}

	/**
	 * Once parseHeader has run, it copies from state.headerBuf at the headerLen cursor. Otherwise
	 * it reads state.input until buffSize bytes arrive, the stream ends or stopRequest becomes
	 * nonzero. Only whole 8-byte blocks are decrypted in place, so with 20 bytes the blocks at 0
	 * and 8 are processed and bytes 16 to 19 stay as read.
	 */
	public int readDecoded(byte[] b, int offset, int buffSize) throws IOException {
		int i;
		if (this.headerRead && !this.headerInvalid) {
			System.arraycopy(this.state.headerBuf, this.state.headerLen, b,
					offset, buffSize);
			this.state.headerLen += buffSize;

			i = buffSize;
		} else {
			int offset_n = offset;
			int buffSize_left = buffSize;
			while ((this.state.stopRequest == 0) && (buffSize_left > 0)) {
				int nBytesRead = this.state.input.read(b, offset_n, buffSize_left);

				if (nBytesRead == -1) {
					// End of stream stops the loop without counting -1, so i holds the number of
					// bytes actually read.
					buffSize_left = nBytesRead = 0;
				}
				this.bytesFetched += nBytesRead;
				buffSize_left -= nBytesRead;

				offset_n += nBytesRead;
			}
			i = offset_n - offset;
		}
		// decrypt in 8-byte blocks
		int offset_n = 0;
		while (offset_n < i - 7) {
			BlockCipher.process(b, this.state.key, offset + offset_n, 0, 17);
			offset_n += 8;
		}

		return i;
	}

	/**
	 * The first byte lands in the high half, because the shift is 0 and then 8. The flag only
	 * controls sign extension: with false, bytes FF FE give -2, and with true they give 65534.
	 */
	private int readInt16(InputStream ins, boolean littleEndian)
			throws IOException {
		int command = 0;
		for (int i = 0; i < 2; i++) {
			command = command << (i << 3) | ins.read();
		}

		if ((!littleEndian) && ((command & 0x8000) == 32768)) {
			command = 0xFFFF0000 | command;
		}

		return command;
	}

	/**
	 * Assembles four bytes with the first byte most significant, so 00 00 1F 40 gives 8000; the
	 * flag is not used.
	 */
	private int readInt32(InputStream ins, boolean littleEndian)
			throws IOException {
		int command = 0;
		for (int i = 0; i < 4; i++) {
			command = command << 8 | ins.read() & 0xFF;
		}

		return command;
	}

	/**
	 * Takes the same layout as readHeader from an array: length in bytes 4-7, bitrate/4000 in byte
	 * 8, channels in 9, rate in 10-11, checksum in 12-15 and total samples in 16-19. It checks
	 * neither the magic bytes nor the key, and always returns true.
	 */
	public boolean parseHeader(byte[] data) {
		boolean convert = (!this.state.fallback) && (!WaveOutRenderer.isSupported());

		this.streamLength = ((data[4] << 8 & 0xFF00 | data[5] & 0xFF) << 16 | data[6] << 8 & 0xFF00 | data[7] & 0xFF);

		int bitrate = 4 * (data[8] & 0xFF);

		this.channels = (data[9] & 0xFF);

		this.bitrate = (bitrate * 1000);
		// Builds an unsigned 16-bit value, for example bytes 0x56 0x22 give 22050.
		this.sampleRate = (data[10] << 8 & 0xFF00 | data[11] & 0xFF);

		this.totalSamples = ((data[16] << 8 & 0xFF00 | data[17] & 0xFF) << 16 | data[18] << 8 & 0xFF00 | data[19] & 0xFF);

		// Forces 8 kHz mono when not in fallback mode and waveOut is unsupported, rescaling the
		// count, for example 441000 samples at 44100 Hz become 80000.
		if (convert) {
			this.totalSamples = (int) ((float) this.totalSamples / this.sampleRate * 8000.0F);

			this.sampleRate = 8000;
			this.channels = 1;
		}

		this.checksum = ((data[12] << 8 & 0xFF00 | data[13] & 0xFF) << 16 | data[14] << 8 & 0xFF00 | data[15] & 0xFF);

		this.hasChecksum = (this.checksum != 0);

		this.headerRead = true;
		this.headerInvalid = false;

		return true;
	}

	public boolean readHeader() throws IOException {
		boolean convert = (!this.state.fallback) && (!WaveOutRenderer.isSupported());

		boolean statNull = (this.state.key[0] == 0)
				&& (this.state.key[1] == 0)
				&& (this.state.key[2] == 0)
				&& (this.state.key[3] == 0);

		if (!this.headerRead) {
			// Repeats reads until four bytes arrive or read returns -1, so a short stream fails
			// the magic checks below.
			for (int n = 0, r = 0; n < 4 && r >= 0; n += r)
				r = this.in.read(this.magic, n, 4 - n);

			if (this.magic[0] != 68)
				return false;
			if (this.magic[1] != 78)
				return false;
			if (this.magic[2] != 89) {
				return false;
			}
			if (this.magic[3] != 51) {
				return false;
			}

			this.streamLength = readInt32(this.in, true);

			int bitrate = 4 * this.in.read();

			this.channels = this.in.read();

			this.sampleRate = readInt16(this.in, true);

			this.checksum = readInt32(this.in, false);

			this.hasChecksum = (this.checksum != 0);

			this.totalSamples = readInt32(this.in, false);

			if (convert) {
				this.totalSamples = (int) ((float) this.totalSamples / this.sampleRate * 8000.0F);

				this.sampleRate = 8000;
				this.channels = 1;
			}
			System.out.println(unscramble("") + this.totalSamples + unscramble("") + this.sampleRate + unscramble("") + this.channels);

			// Discards the last three header words, completing the 32 bytes that bytesFetched is
			// set to below.
			readInt32(this.in, false);
			readInt32(this.in, false);
			readInt32(this.in, false);

			// A nonzero checksum must equal the XOR of the four key words with statNull false, and
			// a zero checksum requires statNull. Either failure shows a Log message and returns
			// false.
			if (this.hasChecksum) {
				if (((this.state.key[0] ^ this.state.key[1] ^ this.state.key[2] ^ this.state.key[3]) != this.checksum)
						|| statNull) {
					Log.showMessage(unscramble(""));
					return false;
				}
			} else if (!statNull) {
				Log.showMessage(unscramble(""));
				return false;
			}

			this.bitrate = (bitrate * 1000);
		}

		this.bytesFetched = 32;

		// byteBuffer holds two bytes per sample of the current frame size, 400 for the default of
		// 200, and sampleBuffer holds 100 frames of that size, 20000 shorts.
		this.decoder = new FrameDecoder(convert, this);
		this.byteBuffer = new byte[this.samplesPerFrame * 2];
		this.sampleBuffer = new short[this.samplesPerFrame * 100];

		return true;
	}

	/**
	 * Returns false once the decoder yields no samples. Otherwise it waits in 200 ms sleeps,
	 * unless paused, until the whole frame fits, then queues it as 16-bit samples or as resampled
	 * mu-law bytes.
	 */
	public boolean decodeFrame() throws IOException {
		this.samplesPerFrame = this.decoder.decodeSamples(this.sampleBuffer);

		if (this.samplesPerFrame <= 0) {
			return false;
		}
		if ((this.state.queue.javaSoundOutput != null) || (this.state.queue.waveOutOutput != null)) {
			while ((this.state.queued + this.samplesPerFrame > this.state.bufferSize)
					&& (!this.state.paused)) {
				System.out.println((this.state.queued + this.samplesPerFrame)+ unscramble("")
								+ this.state.bufferSize + unscramble("") + this.samplesPerFrame);

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			for (int i = 0; i < this.samplesPerFrame; i++) {
				writeShort(this.sampleBuffer[i]);
			}

			this.samplesDecoded += this.samplesPerFrame;
		} else {
			this.samplesDecoded += writeSamples(this.sampleBuffer,
					this.samplesPerFrame);
		}

		this.frameCount += 1;

		return true;
	}

	/**
	 * Picks the nearest lower source sample for each output tick. The output count is length times
	 * state.sampleRate / sampleRate, truncated. Output i reads source index i times sampleRate /
	 * state.sampleRate, so 160 samples at 16000 Hz become 80 outputs taken from indices 0, 2, 4
	 * and so on.
	 */
	public int writeSamples(short[] audioData, int length) throws IOException {
		double frameDuration = (double) length / this.sampleRate;
		double outputTick = 1.0D / this.sampleRate;
		double inputTick = 1.0D / this.state.sampleRate;
		int tmpLength = (int) (frameDuration * this.state.sampleRate);
		try {
			while ((this.state.queued + this.samplesPerFrame > this.state.bufferSize)
					&& (!this.state.paused)) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			int frameIndex;
			for (int i = 0; i < tmpLength; i++) {
				frameIndex = (int) (inputTick * i / outputTick);
				int sample = audioData[frameIndex];
				byte s = encodeMuLaw(sample);
				writeByte(s);
			}
		} catch (IOException e) {
			System.out.println(unscramble(""));
			throw e;
		}
		return tmpLength;
	}

	/**
	 * Mu-law compresses a 16-bit sample. The magnitude is clipped to 32635 and biased by 132, then
	 * the exponent comes from shiftTable by the top bits and the mantissa is four bits. The packed
	 * byte is bit-inverted, and a zero result becomes 2.
	 */
	private byte encodeMuLaw(int value) {
		int sign = 0;
		if (value < 0) {
			value = -value;
			sign = 128;
		}
		if (value > 32635) {
			value = 32635;
		}
		value += 132;
		byte exponent = this.state.shiftTable[(value >> 7 & 0xFF)];

		byte mantissa = (byte) (value >> exponent + 3 & 0xF);
		byte number = (byte) ((sign | exponent << 4 | mantissa) ^ 0xFFFFFFFF);

		if (number == 0) {
			number = 2;
		}
		return number;
	}

	/**
	 * Uses the same five-key XOR scheme as Log, with its own keys.
	 */
	private static String unscramble(String input) {
		char[] t1 = input.toCharArray();
		for (int i = 0; i < t1.length; i++) {
			int myKey;
			switch (((i % 5) & 0x7FFFFFFF)) {
			case 3:
				myKey = 124;
				break;
			case 2:
				myKey = 68;
				break;
			case 1:
				myKey = 5;
				break;
			case 0:
				myKey = 41;
				break;
			default:
				myKey = 21;
			}
			t1[i] = (char) (t1[i] ^ myKey);
		}
		return new String(t1);
	}
}
