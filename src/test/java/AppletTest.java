/*
 * Drives the applet through its own AppletStub and AppletContext. start sets the parameters,
 * initialises the applet in a visible frame and starts it, and showDocument records each opened
 * address with its target in shown. The test streams are written once before all tests, and each
 * test clears the card that TestStreams.played reads back. Tests click controls directly or
 * through a Robot, then poll with waitFor for positions, players and played samples. tearDown
 * waits until the applet's threads sleep or end before stopping it.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppletTest implements AppletStub, AppletContext {
	/**
	 * Two seconds at 8000 Hz mono. A is its first half second and B is the half second starting at
	 * one second, so the two can be told apart in what is played.
	 */
	static final short[] TONE = TestStreams.tone(8000, 1, 16000);
	static final short[] A = java.util.Arrays.copyOfRange(TONE, 0, 4000);
	static final short[] B = java.util.Arrays.copyOfRange(TONE, 8000, 12000);
	static URL base;
	Properties params = new Properties();
	Vector<String> shown = new Vector<String>();
	audioclipstream applet;
	Frame frame = new Frame();

	@BeforeClass
	public static void streams() throws Exception {
		TestStreams.write("a.dny", StreamPlayerTest.plain(8000, 1, A));
		TestStreams.write("b.dny", StreamPlayerTest.plain(8000, 1, B));
		TestStreams.write("long.dny", StreamPlayerTest.plain(8000, 1, TONE));
		TestStreams.write("keyed.dny", TestStreams.stream(8000, 1, A, new int[] { 1, 2, 3, 4 }, 4));
		base = TestStreams.DIR.toURI().toURL();
	}

	@Before
	public void setUp() {
		TestStreams.clearCard();
	}

	/**
	 * The applet ends its threads with Thread.stop. One stopped inside AWT, in a repaint, can leave the event queue's
	 * lock or its wake-up of the event thread half done, and that thread then sleeps for good. So the animation ends
	 * its loop, and the playlist's threads are stopped while they sleep between their rounds.
	 */
	@After
	public void tearDown() throws Exception {
		applet.playN = 0;
		AudioPlayer2 p = applet.player;
		// A null entry, as when no player exists, counts as finished.
		Thread[] threads = { applet.play_thread, p == null ? null : p.watchThread, p == null ? null : p.playThread };
		TestStreams.waitFor(() -> java.util.Arrays.stream(threads).allMatch(AppletTest::sleeps));
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	/** whether the thread has ended or sleeps */
	static boolean sleeps(Thread t) {
		if (t == null || !t.isAlive())
			return true;
		StackTraceElement[] at = t.getStackTrace();
		// A top frame in java.lang.Thread together with TIMED_WAITING is taken as a timed sleep
		// rather than a wait inside AWT.
		return at.length > 0 && at[0].getClassName().equals("java.lang.Thread") && t.getState() == Thread.State.TIMED_WAITING;
	}

	audioclipstream start(String... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2)
			params.setProperty(nameValues[i], nameValues[i + 1]);
		applet = new audioclipstream();
		// The stub is set before init, which reads the parameters through it; the frame is shown
		// before start so the components have sizes.
		applet.setStub(this);
		applet.init();
		frame.add(applet);
		frame.setSize(320, 120);
		frame.setVisible(true);
		applet.start();
		return applet;
	}

	static void click(Component c, int x, int modifiers) {
		// Dispatched straight to the component at height 5, bypassing the toolkit queue, so focus
		// and screen position do not matter.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, 5, 1, false));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, modifiers, x, 5, 1, false));
	}

	/** a click as the toolkit delivers a user's, at the middle of c on the screen */
	static void userClick(Component c) throws Exception {
		// Unlike click, this moves the real pointer, so it needs the component visible on a
		// screen.
		java.awt.Robot robot = new java.awt.Robot();
		java.awt.Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
	}

	boolean playing() throws Exception {
		// Playing means get_pos has passed 200 ms.
		return TestStreams.waitFor(() -> applet.get_pos() > 200);
	}

	@Test
	public void loadReadsTheParametersAndDrawsTheControls() throws Exception {
		start("song0", "a.dny", "title0", "A", "song1", "b.dny", "song3", "c.dny", "autostart", "false", "volume", "70",
				"scripting", "1", "loop", "false", "target", "main", "segmentstart0", "1", "segmentend0", "3",
				"segmenturl0", "s.html", "actiontime0", "-1", "actionurl0", "first.html", "actiontarget0", "top");
		// song3 is not listed while song2 is absent, and song1, which has no title, is named by
		// its file.
		assertArrayEquals(new String[] { "a.dny", "b.dny" }, applet.songlist);
		assertArrayEquals(new String[] { "A", "b.dny" }, applet.playlistNames);
		assertFalse(applet.start_playback || applet.loop);
		assertEquals(70, applet.volume);
		assertEquals(1, applet.jjmode);
		assertEquals("main", applet.imagetype);
		assertEquals(1, applet.segmentCount);
		assertEquals(3, applet.delayval[0]);
		assertEquals("s.html", applet.segmentUrls[0]);
		assertEquals(1, applet.maxEntries);
		assertTrue(applet.choice[7].getState() && !applet.choice[10].getState());
		assertEquals(21, applet.menu.getItemCount());
		assertTrue(applet.mapbutton.isShowing() && applet.canvas2.isShowing() && applet.mybar.isShowing());
		assertTrue(applet.animatemapbutton.getWidth() > 0);
		assertNull(applet.player);
		// The action at time -1 opens at load, with its own target.
		assertEquals(new URL(base, "first.html") + " top", shown.get(0));
	}

	@Test
	public void buttonsAndScriptsPlayPauseAndStop() throws Exception {
		start("song0", "long.dny", "autostart", "false", "loop", "false");
		// mapbutton starts playback and is disabled while playing; canvas pauses, and canvas2
		// stops and re-enables mapbutton.
		click(applet.mapbutton, 5, 0);
		assertTrue(playing());
		assertFalse(applet.mapbutton.ready);
		click(applet.canvas, 5, 0);
		assertTrue(applet.player.player.paused);
		applet.startPlayback();
		assertFalse(applet.player.player.paused);
		applet.pause_audio();
		assertTrue(applet.player.player.paused);
		applet.play_audio();
		assertTrue(TestStreams.waitFor(() -> !applet.player.player.paused));
		click(applet.canvas2, 5, 0);
		assertTrue(TestStreams.waitFor(() -> applet.player.player == null));
		assertTrue(applet.mapbutton.ready);
		applet.play_audio();
		assertTrue(playing());
		applet.stop_audio();
		assertTrue(TestStreams.waitFor(() -> applet.player.player == null));
	}

	@Test
	public void videoModeToggles() throws Exception {
		start("song0", "long.dny", "videomode", "true", "loop", "false");
		assertTrue(playing());
		// With videomode on, a real click on canvas pauses, and a second click resumes from no
		// earlier position.
		userClick(applet.canvas);
		assertTrue(TestStreams.waitFor(() -> applet.player.player.paused));
		int pausedAt = applet.get_pos();
		userClick(applet.canvas);
		assertTrue(TestStreams.waitFor(() -> !applet.player.player.paused));
		assertTrue(applet.get_pos() >= pausedAt);
		// In this mode, mapbutton stops and canvas2 starts again.
		userClick(applet.mapbutton);
		assertTrue(TestStreams.waitFor(() -> applet.player.player == null));
		userClick(applet.canvas2);
		assertTrue(playing());
	}

	@Test
	public void seekByTheBarAndByScript() throws Exception {
		start("song0", "long.dny", "loop", "false");
		// 16000 samples at 8000 Hz make 2000 ms.
		assertTrue(TestStreams.waitFor(() -> applet.get_length() == 2000));
		// A click at three quarters of the bar is 1.5 s of 2 s; the new player starts at the whole
		// second below, 1.
		click(applet.mybar, applet.mybar.getWidth() * 3 / 4, 0);
		assertEquals(0.75, applet.mybar.getPosition(), 0.01);
		assertEquals("long.dny", nextTrack());
		assertEquals(1, applet.player.startSeconds);
		assertTrue(TestStreams.waitFor(() -> applet.get_pos() >= 1000));
		applet.seek_audio(0);
		nextTrack();
		assertEquals(0, applet.player.startSeconds);
		// Half of 2 s restarts at 1 s.
		applet.seek_audio_percentage(0.5);
		nextTrack();
		assertEquals(1, applet.player.startSeconds);
	}

	/** the track of the player that follows the current one, once it plays (its length known, its position above 0) */
	String nextTrack() throws Exception {
		// The current player is captured first, so the wait is for a later player and not the one
		// already running.
		StreamPlayer current = applet.player.player;
		assertTrue(TestStreams.waitFor(() -> applet.player.player != null && applet.player.player != current
				&& applet.get_length() > 0 && applet.get_pos() > 0));
		return applet.get_currentstreamurl();
	}

	@Test
	public void playlistNavigation() throws Exception {
		TestStreams.write("long1.dny", StreamPlayerTest.plain(8000, 1, TONE));
		TestStreams.write("long2.dny", StreamPlayerTest.plain(8000, 1, TONE));
		start("song0", "long.dny", "song1", "long1.dny", "song2", "long2.dny", "loop", "false");
		assertTrue(playing());
		// Index 2 is the third song; fast_backward and fast_forward then step one track each way.
		applet.start_with(2);
		assertEquals("long2.dny", nextTrack());
		applet.fast_backward();
		assertEquals("long1.dny", nextTrack());
		applet.fast_forward();
		assertEquals("long2.dny", nextTrack());
		applet.set_audiostreamurl(0, "b.dny");
		assertEquals("b.dny", applet.player.urls[0]);
	}

	@Test
	public void tracksPlayInOrder() throws Exception {
		start("song0", "a.dny", "song1", "b.dny", "loop", "false");
		// 8000 samples cover both half-second tracks, and B must follow A directly at sample 4000.
		assertTrue(TestStreams.waitFor(() -> TestStreams.played().length >= 8000));
		assertEquals(0, TestStreams.find(TestStreams.played(), A, 0));
		assertEquals(4000, TestStreams.find(TestStreams.played(), B, 0));
	}

	@Test
	public void volumeFromTheMenu() throws Exception {
		start("song0", "long.dny", "loop", "false");
		assertTrue(playing());
		// The event for item 3 must leave exactly that item checked out of the 21 and set the
		// decoder gain to 0.3.
		applet.choice[3].dispatchEvent(new ItemEvent(applet.choice[3], ItemEvent.ITEM_STATE_CHANGED, "30%", ItemEvent.SELECTED));
		for (int i = 0; i <= 20; i++)
			assertEquals(i == 3, applet.choice[i].getState());
		assertEquals(30, applet.volume);
		assertEquals(0.3, applet.player.player.session.decoder.gain, 0);
	}

	@Test
	public void positionLengthAndStatus() throws Exception {
		start("song0", "long.dny", "autostart", "false");
		// Before any player exists, the position is 0 and the length is -1.
		assertEquals(0, applet.get_pos());
		assertEquals(-1, applet.get_length());
		assertEquals("", applet.get_status());
		applet.startPlayback();
		assertTrue(playing());
		assertEquals(2000, applet.get_length());
		assertTrue(applet.get_pos() < 2000);
		assertTrue(applet.get_status().length() > 0);
	}

	@Test
	public void pageCallbacks() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Page calls are printed to standard output, so it is swapped for a buffer and restored in
		// finally.
		System.setOut(new PrintStream(page, true));
		try {
			start("song0", "long.dny", "scripting", "1", "autostart", "false", "loop", "false");
			applet.set_callbackOnPlay("onPlay()");
			// The timer callback every 0.3 s is seen while playing; onStop follows stop_audio.
			applet.set_callbackOnTimer("onTimer()", 0.3);
			applet.set_callbackOnStop("onStop()");
			applet.startPlayback();
			assertTrue(TestStreams.waitFor(() -> page.toString().contains("onTimer()")));
			applet.stop_audio();
			assertTrue(TestStreams.waitFor(() -> page.toString().contains("onStop()")));
		} finally {
			System.setOut(out);
		}
		assertTrue(page.toString().contains("eval: onPlay()"));
	}

	@Test
	public void bannerAndTimedActionsOpenTheirAddresses() throws Exception {
		start("song0", "long.dny", "loop", "false", "target", "frame1", "segmentstart0", "0", "segmentend0", "5",
				"segmenturl0", "seg.html", "actiontime0", "-1", "actionurl0", "first.html", "actiontime1", "300",
				"actionurl1", "mid.html", "actiontarget1", "side", "actiontime2", "99999999", "actionurl2", "end.html");
		// Before the click, first.html opens at load and mid.html opens at 300 ms in its own
		// target, side.
		assertTrue(TestStreams.waitFor(() -> shown.size() == 2));
		// A click on the banner opens the current segment's seg.html in the default target frame1;
		// end.html, timed far beyond the two-second track, still comes fourth.
		click(applet.animatemapbutton, 5, 0);
		assertTrue(TestStreams.waitFor(() -> shown.size() == 4));
		// Actions without a target give an empty one, so the entry ends with a space.
		assertEquals(new URL(base, "first.html") + " ", shown.get(0));
		assertEquals(new URL(base, "mid.html") + " side", shown.get(1));
		assertEquals(new URL(base, "seg.html") + " frame1", shown.get(2));
		assertEquals(new URL(base, "end.html") + " ", shown.get(3));
	}

	@Test
	public void trackingEventsReachTheTrackingAddress() throws Exception {
		Vector<String> hits = new Vector<String>();
		// Port 0 lets the system choose a free port; the handler records each request's path and
		// query.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			hits.add(x.getRequestURI().toString());
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		try {
			start("song0", "a.dny", "loop", "false", "trackingflags", "7",
					"tracking", "http://127.0.0.1:" + server.getAddress().getPort() + "/t?");
			// With trackingflags 7, one track produces three requests.
			assertTrue(TestStreams.waitFor(() -> hits.size() == 3));
		} finally {
			server.stop(0);
		}
		String track = URLEncoder.encode(new URL(base, "a.dny").toString());
		// The first request carries no track address; the other two carry the encoded one.
		assertFalse(hits.get(0).contains(track));
		assertTrue(hits.get(1).contains(track) && hits.get(2).contains(track));
		// The last request starts with the tracking query, then the track, then 0, 0, 500 and 500
		// with no separators.
		assertTrue(hits.get(2).startsWith("/t?" + track + "0" + "0" + "500" + "500"));
	}

	@Test
	public void errorsShowTheirMessageAndPlaybackGoesOn() throws Exception {
		// With no songs, starting playback shows a dialog, which pressOk dismisses.
		start("autostart", "false");
		applet.startPlayback();
		assertTrue(TestStreams.pressOk());
		// tearDown is run by hand and a new frame is made so that start can build a second applet.
		tearDown();
		frame = new Frame();
		start("song0", "missing.dny", "song1", "keyed.dny", "song2", "a.dny", "loop", "false", "autostart", "true");
		// Three dialogs are dismissed before a.dny's samples appear at the start of what is
		// played.
		for (int i = 0; i < 3; i++)
			assertTrue(TestStreams.pressOk());
		assertTrue(TestStreams.waitFor(() -> TestStreams.find(TestStreams.played(), A, 0) == 0));
	}

	@Test
	public void currentSegment() throws Exception {
		start("autostart", "false", "segmentstart0", "-1", "segmentend0", "-1", "segmenturl0", "a.html",
				"segmentstart1", "-2", "segmentend1", "-2", "segmenturl1", "b.html", "segmentstart2", "4", "segmentend2", "9");
		assertEquals(0, applet.getCurrentSegment());
		// With blocked set, segment 1 (times -2) is chosen instead of segment 0 (times -1).
		applet.blocked = true;
		assertEquals(1, applet.getCurrentSegment());
		// Moving segment 1's start to 7 leaves no segment matching, which gives -1.
		applet.loval[1] = 7;
		assertEquals(-1, applet.getCurrentSegment());
		// With no segments, openCurrentStream falls back to bannerDestination with an empty
		// target.
		applet.segmentCount = 0;
		applet.bannerDestination = "home.html";
		applet.openCurrentStream();
		assertEquals(new URL(base, "home.html") + " ", shown.lastElement());
	}

	@Test
	public void eventTimes() throws Exception {
		start("autostart", "false", "actiontime0", "-1", "actionurl0", "a.html", "actiontime1", "300", "actionurl1", "b.html",
				"actiontime2", "99999999", "actionurl2", "c.html");
		// Only the -1 action has opened at load.
		assertEquals(1, shown.size());
		// Each action fires once, when the time first reaches it: 100 is before 300, 5000 fires
		// b.html, 6000 finds nothing new, and 99999999 fires c.html only the first time.
		assertFalse(applet.checkEventTimes(100));
		assertTrue(applet.checkEventTimes(5000));
		assertFalse(applet.checkEventTimes(6000));
		assertTrue(applet.checkEventTimes(99999999));
		assertFalse(applet.checkEventTimes(99999999));
		assertEquals(new URL(base, "c.html") + " ", shown.get(2));
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.getProperty(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	/**
	 * Records each opened address so tests can check the order and the target.
	 */
	public void showDocument(URL url) { shown.add(url.toString()); }
	public void showDocument(URL url, String target) { shown.add(url + " " + target); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
