/*
 * Plays generated tone streams through StreamPlayer and checks what TestStreams recorded as
 * played, along with positions, status and figures. player writes a stream under a name and builds
 * a player on it; play starts it with resume, and ended waits for the empty status that run leaves
 * on success. Later tests exercise StreamBuffer, FrameDecoder and BlockCipher directly, with
 * header giving a buffer that reads from memory. The win32.denied property set by one test is
 * cleared after each test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StreamPlayerTest {
	static final short[] TONE = TestStreams.tone(8000, 1, 16000); // two seconds

	@Before
	public void setUp() {
		TestStreams.clearCard();
	}

	@After
	public void tearDown() {
		System.clearProperty("win32.denied");
	}

	static byte[] plain(int rate, int channels, short[] samples) {
		return TestStreams.stream(rate, channels, samples, TestStreams.NO_KEY, 0);
	}

	static StreamPlayer player(String name, byte[] stream, String key, boolean loop) throws Exception {
		TestStreams.write(name, stream);
		// The timeout is 5 s, and the name also serves as the title.
		return new StreamPlayer(TestStreams.DIR.toURI().toURL(), null, null, name, key, 5, true, false, loop, false, name);
	}

	static StreamPlayer play(StreamPlayer p) throws Exception {
		p.resume();
		return p;
	}

	static boolean ended(StreamPlayer p) throws Exception {
		return TestStreams.waitFor(() -> p.getStatus().length() == 0);
	}

	static short[] part(short[] s, int from, int to) {
		return java.util.Arrays.copyOfRange(s, from, to);
	}

	@Test
	public void waveOutPlaysTrackToItsEnd() throws Exception {
		short[] tone = part(TONE, 0, 4000);
		StreamPlayer p = play(player("end.dny", plain(8000, 1, tone), null, false));
		assertTrue(ended(p));
		assertNotNull(p.queue.waveOutOutput);
		assertEquals(1, p.checkResult);
		// 4000 samples at 8000 Hz are 500 ms, which is also the last position kept.
		assertEquals(4000, TestStreams.played().length);
		assertEquals(0, TestStreams.find(TestStreams.played(), tone, 0));
		assertEquals(500, p.getPlaybackMs());
	}

	@Test
	public void figuresWhilePlaying() throws Exception {
		StreamPlayer p = player("figures.dny", plain(8000, 1, TONE), null, false);
		assertNull(p.getBitrateText());
		play(p);
		assertTrue(TestStreams.waitFor(() -> p.getPlaybackMs() > 300));
		// The bitrate is filled in on first play: 8000 Hz of 16-bit mono is 128 kbps.
		assertEquals("128 kbps", p.getBitrateText());
		assertEquals(2000, p.getLengthMs());
		assertTrue(p.getPlaybackMs() < 1500);
		assertTrue(p.getBuffered() > 0);
		assertTrue(p.getDelayMs() >= 0 && p.getDelayMs() < 1000);
		assertTrue(p.progress > 0);
		assertTrue(ended(p));
		// Progress reaches exactly 1.0 once decoding has consumed the whole stream.
		assertEquals(1.0, p.progress, 0);
	}

	@Test
	public void pauseHoldsAndResumeGoesOn() throws Exception {
		StreamPlayer p = play(player("pause.dny", plain(8000, 1, TONE), null, false));
		assertTrue(TestStreams.waitFor(() -> p.getPlaybackMs() > 300));
		p.pause();
		// The first sleep lets the output settle; the position must then stay put for 500 ms.
		Thread.sleep(300);
		int at = p.getPlaybackMs();
		Thread.sleep(500);
		assertEquals(at, p.getPlaybackMs());
		assertTrue(at < 1500);
		p.resume();
		assertTrue(ended(p));
		// After resuming, the whole tone still plays from its start without a gap.
		assertEquals(0, TestStreams.find(TestStreams.played(), TONE, 0));
	}

	@Test
	public void stopEndsMidTrack() throws Exception {
		StreamPlayer p = play(player("stop.dny", plain(8000, 1, TONE), null, false));
		assertTrue(TestStreams.waitFor(() -> p.getPlaybackMs() > 300));
		p.stop();
		assertEquals("", p.getStatus());
		assertTrue(TestStreams.waitFor(() -> !p.active));
		// Under 12000 samples means playback stopped before 1.5 s.
		assertTrue(TestStreams.played().length < 12000);
		assertTrue(p.getPlaybackMs() < 1500);
	}

	@Test
	public void startOffsetDropsWhatLiesBefore() throws Exception {
		StreamPlayer p = player("seek.dny", plain(8000, 1, TONE), null, false);
		// One second at 8000 Hz drops the first 8000 samples, so the second half plays and the
		// position ends at 1000 + 1000 = 2000 ms.
		p.seek(1);
		play(p);
		assertTrue(ended(p));
		assertEquals(8000, TestStreams.played().length);
		assertEquals(0, TestStreams.find(TestStreams.played(), part(TONE, 8000, 16000), 0));
		assertEquals(2000, p.getPlaybackMs());
	}

	@Test
	public void loopReplaysTheKeptBytes() throws Exception {
		short[] tone = part(TONE, 0, 2000);
		StreamPlayer p = play(player("loop.dny", plain(8000, 1, tone), null, true));
		// Waits for the kept bytes and for a replay decoding past the 32 header bytes.
		assertTrue(TestStreams.waitFor(() -> p.headerBuf != null && p.session.decoder.position > 32));
		assertTrue(TestStreams.waitFor(() -> TestStreams.played().length >= 4000));
		p.stop();
		// Searching from index 1 skips the first copy and finds the replay at 2000.
		assertEquals(2000, TestStreams.find(TestStreams.played(), tone, 1));
	}

	@Test
	public void percentSetsTheGain() throws Exception {
		short[] tone = part(TONE, 0, 2000);
		short[] half = new short[tone.length];
		for (int i = 0; i < half.length; i++)
			half[i] = (short) (tone[i] * 0.5);
		StreamPlayer p = player("gain.dny", plain(8000, 1, tone), null, false);
		// Set before play, the volume reaches the decoder as gain 0.5, which halves each sample.
		p.setPercent(50);
		play(p);
		assertTrue(ended(p));
		assertEquals(0.5, p.session.decoder.gain, 0);
		assertEquals(0, TestStreams.find(TestStreams.played(), half, 0));
	}

	@Test
	public void javaSoundWhereFallback() throws Exception {
		// 4000 frames at 16000 Hz stereo; fallback selects the Java Sound line.
		short[] tone = TestStreams.tone(16000, 2, 4000);
		StreamPlayer p = player("line.dny", plain(16000, 2, tone), null, false);
		p.fallback = true;
		play(p);
		assertTrue(ended(p));
		assertNotNull(p.queue.javaSoundOutput);
		assertEquals(0, TestStreams.find(TestStreams.played(), tone, 0));
	}

	@Test
	public void muLawWhereNeitherOutput() throws Exception {
		// Denies wave-out; without fallback, neither output exists, so samples go out mono at 8000
		// Hz.
		System.setProperty("win32.denied", "1");
		short[] tone = TestStreams.tone(16000, 2, 4000);
		StreamPlayer p = play(player("mulaw.dny", plain(16000, 2, tone), null, false));
		assertTrue(ended(p));
		assertNull(p.queue.waveOutOutput);
		assertNull(p.queue.javaSoundOutput);
		// 4000 frames at 16000 Hz are 0.25 s, which is 2000 samples at 8000 Hz.
		assertTrue(TestStreams.waitFor(() -> TestStreams.played().length == 2000));
		short[] played = TestStreams.played();
		for (int i = 0; i < 2000; i++) {
			// Output sample i comes from input frame 2i, so it is the mean of that frame's two
			// channels; the tolerance grows with the level because mu-law steps widen at large
			// values.
			int mono = (tone[4 * i] + tone[4 * i + 1]) / 2;
			assertEquals(mono, played[i], 8 + Math.abs(mono) / 16);
		}
	}

	@Test
	public void refusesKeyedStreamsWithoutTheirKeyAndUnreadableAddresses() throws Exception {
		int[] key = { 1, 2, 3, 4 };
		byte[] keyed = TestStreams.stream(8000, 1, TONE, key, 1 ^ 2 ^ 3 ^ 4);
		// Both a missing key and one differing in its last word are refused with a dialog.
		for (String given : new String[] { null, "00000001000000020000000300000005" }) {
			StreamPlayer p = play(player("keyed.dny", keyed, given, false));
			assertTrue(TestStreams.pressOk());
			assertTrue(TestStreams.waitFor(() -> p.checkResult == 0));
			assertTrue(p.getStatus().length() > 0);
		}
		// An address that cannot be read fails without a dialog and plays nothing.
		StreamPlayer p = play(player("missing/", new byte[0], null, false));
		assertTrue(TestStreams.waitFor(() -> p.checkResult == 0));
		assertTrue(p.getStatus().length() > 0);
		assertEquals(0, TestStreams.played().length);
	}

	static StreamBuffer header(byte[] stream, String key) throws Exception {
		StreamPlayer p = player("rule.dny", stream, key, false);
		// Input is set directly, so readHeader reads from memory without starting a thread.
		p.input = new ByteArrayInputStream(stream);
		StreamBuffer b = new StreamBuffer(p);
		return b;
	}

	@Test
	public void headerChecks() throws Exception {
		byte[] s = plain(8000, 1, TONE);
		assertTrue(header(s, null).readHeader());
		// Altering byte 3 makes the header refused; the byte is restored before the next check.
		s[3] = '2';
		assertFalse(header(s, null).readHeader());
		s[3] = '3';
		StreamBuffer b = header(s, "0000000a0000000b0000000c0000000d");
		// readHeader blocks on the dialog for a wrong key, so another thread dismisses it.
		new Thread(() -> {
			try {
				TestStreams.pressOk();
			} catch (Exception e) {
			}
		}).start();
		assertFalse(b.readHeader());
	}

	@Test
	public void decoderMixesResamplesAndClips() throws Exception {
		// 1024 stereo frames of 20000 and 10000, then 1024 frames of -30000 and -20000.
		short[] s = new short[4096];
		for (int i = 0; i < 4096; i += 2) {
			s[i] = (short) (i < 2048 ? 20000 : -30000);
			s[i + 1] = (short) (i < 2048 ? 10000 : -20000);
		}
		StreamBuffer b = header(plain(16000, 2, s), null);
		assertTrue(b.readHeader());
		FrameDecoder d = new FrameDecoder(true, b);
		d.gain = 3;
		short[] out = new short[20000];
		// Converted, a block of 1024 frames at 16000 Hz becomes 512 mono samples; the mean 15000
		// times gain 3 is 45000, which clips to 32767.
		assertEquals(512, d.decodeSamples(out));
		assertEquals(32767, out[511]);
		assertEquals(512, d.decodeSamples(out));
		// The second block's mean of -25000 times 3 clips to -32768, and a third call finds the
		// end.
		assertEquals(-32768, out[0]);
		assertEquals(0, d.decodeSamples(out));

		b = header(plain(16000, 2, s), null);
		assertTrue(b.readHeader());
		d = new FrameDecoder(false, b);
		d.gain = 0.5;
		// Unconverted, the 2048 interleaved samples come out scaled by 0.5: 20000 gives 10000,
		// 10000 gives 5000, and later -30000 gives -15000.
		assertEquals(2048, d.decodeSamples(out));
		assertEquals(10000, out[0]);
		assertEquals(5000, out[1]);
		d.decodeSamples(out);
		assertEquals(-15000, out[2046]);
	}

	@Test
	public void muLawBytes() throws Exception {
		StreamBuffer b = header(plain(8000, 1, TONE), null);
		StreamPlayer p = b.state;
		// Sized by hand because no pass has run; five samples give five bytes at the start of the
		// ring buffer.
		p.bufferSize = 400;
		p.ringBuffer = new byte[800];
		b.sampleRate = 8000;
		assertEquals(5, b.writeSamples(new short[] { 0, 1000, -1000, 32767, -32768 }, 5));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xCE, 0x4E, (byte) 0x80, 0x02 }, java.util.Arrays.copyOf(p.ringBuffer, 5));
	}

	@Test
	public void cipherBothWays() {
		int[] key = { 0x00010203, 0x04050607, 0x08090A0B, 0x0C0D0E0F };
		byte[] b = { 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48 };
		// 32 rounds of encryption change the block; deciphering with the same key and rounds
		// restores it.
		BlockCipher.process(b, key, 0, 1, 32);
		assertArrayEquals(new byte[] { 0x49, 0x7D, (byte) 0xF3, (byte) 0xD0, 0x72, 0x61, 0x2C, (byte) 0xB5 }, b);
		BlockCipher.process(b, key, 0, 0, 32);
		assertArrayEquals(new byte[] { 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48 }, b);
	}
}
