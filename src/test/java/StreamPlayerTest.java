import static org.junit.Assert.*;

import java.io.File;
import org.junit.Before;
import org.junit.Test;

public class StreamPlayerTest {
	@Before
	public void setUp() {
		TestStreams.clearCard();
	}

	static StreamPlayer player(String name, String key, boolean loop) throws Exception {
		return new StreamPlayer(TestStreams.DIR.toURI().toURL(), null, null, name, key, 5, true, false, loop, false, name);
	}

	static void waitEnd(StreamPlayer p) throws Exception {
		for (int i = 0; i < 400 && p.getStatus().length() > 0 && p.checkResult == 1; i++)
			Thread.sleep(25);
	}

	@Test
	public void waveOutPlaysTrackToItsEnd() throws Exception {
		short[] tone = TestStreams.tone(8000, 1, 4000);
		StreamPlayer p = player(TestStreams.write("end.dny", TestStreams.stream(8000, 1, tone, TestStreams.NO_KEY, 0)), null, false);
		long t = System.currentTimeMillis();
		p.resume();
		waitEnd(p);
		System.out.println("took " + (System.currentTimeMillis() - t) + " pos " + p.getPlaybackMs() + " len " + p.getDownloadRate());
		assertEquals("", p.getStatus());
		assertNotNull(p.queue.waveOutOutput);
		assertEquals(0, TestStreams.find(TestStreams.played(), tone, 0));
	}
}
