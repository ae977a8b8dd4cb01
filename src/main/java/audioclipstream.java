/*
 * Plays a playlist taken from applet parameters through an AudioPlayer2, with Play, Pause and Stop
 * buttons, a position bar, a top banner button and a right-click popup for volume. init reads the
 * songs, a table of clickable time segments and a table of timed page actions into parallel
 * arrays, then builds the controls. start launches this class's Runnable as a polling thread that,
 * every 200 ms, fires due actions against the playback position, blinks the play button and
 * repaints the controls. stop disposes the player and launches the same Runnable again, which in
 * that mode waits 2 s and disposes any player left over. Banner clicks map the current second to a
 * segment URL and open it in the browser, tracking pings fetch URLs relative to the code base, and
 * page JavaScript runs through JSObject when scripting is enabled.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;
import netscape.javascript.JSObject;

public class audioclipstream
    extends Applet
    implements Runnable, Callback
{
  /* declares the objects and properties */
  // GUI objects

  public PopupMenu popupMenu;
  public MenuItem item;
  public Menu menu;
  /**
   * One item per 10% volume step from 0% to 100%, created in init; action keeps exactly one
   * checked after a menu choice.
   */
  public CheckboxMenuItem choice [] = new CheckboxMenuItem[21];
  /**
   * Percent handed to the player; a menu choice sets it to i * 10, but init takes any integer, and
   * a value such as 55 leaves no menu item checked.
   */
  public int volume = 100; // initial volume
  /**
   * When true, gotFocus may run the Escape handler or activate the position bar.
   */
  public boolean playpending = false;
  public boolean imagemode = true;
  public boolean playbuttonset = false;
  public Frame ourFrame;
  /**
   * gotFocus ignores focus events that come within 100 ms of this time, which it refreshes on
   * every event.
   */
  public long lastime = 0; // time of the last focus event
  public ControlButton mapbutton;
  public Canvas canvas;
  public Canvas canvas2;
  public Display mybar;
  public ControlButton animatemapbutton;
  /**
   * Thread running this Runnable in its polling mode; start creates it only while the field is
   * null.
   */
  public Thread play_thread = null;
  /**
   * run reads this once on entry, so it must be set before the thread starts: true selects the
   * polling loop, false the delayed teardown.
   */
  public boolean nowplaying = false;

  public AudioPlayer2 player = null;
  /**
   * run keeps polling while nonzero, startPlayback plays only when nonzero, and pause_audio pauses
   * only when it is zero or more and stops otherwise.
   */
  public int playN = 1;
  /**
   * runJavaScript evaluates script only when this equals 1.
   */
  public int jjmode = 0; // javascript enabled when 1
  public URL codeBase;
  public boolean animating;
  /**
   * Set by a banner click made before any segment table exists; openCurrentStream then opens the
   * page without a target frame and clears it.
   */
  public boolean prev_frame_clicked = false;
  /**
   * Thread running this Runnable in teardown mode, created by stop; start and destroy kill it so
   * it cannot dispose a player that is in use again.
   */
  public Thread stop_thread = null;
  public String songlist [];
  public boolean start_playback = true; // go ahead and play automatically
  public String bannerDestination = unscramble("");
  public String captionText = null;
  /**
   * Set when the caption file fails to load; startPlayback then retries before each playback.
   */
  public boolean retryCaptions = false;
  /**
   * In this mode Play and Stop both call toggle_audio and Pause calls toggle_audio_pause.
   */
  public boolean videomode = false;
  public boolean reanimate = true;

  // Basic properties
  public double timerInterval = 0.0;
  /**
   * JavaScript run when an action event targets the applet itself.
   */
  public String callbackOnTimer = null;
  public String callbackOnPlay = null;
  public String callbackOnStop = null;
  /**
   * Appended to every tracking ping URL after the timestamp.
   */
  public String separator = "";
  /**
   * Chooses what getCurrentSegment uses at position 0 or below: -2 when true, -1 when false.
   */
  public boolean blocked = false;

  /* Segment table */

  public int segmentCount = 8;
  /**
   * Start second of each segment; delayval holds the end second, and both bounds are inclusive.
   */
  public int loval [];
  public int delayval [];
  public String segmentUrls [];
  public boolean appendPosition = false;
  public String imagetype = unscramble("");
  public String currEntry = null;
  /**
   * Bit 1 makes start send a tracking ping.
   */
  public int trackingFlags = 0;

  /* Timed actions */

  public int maxEntries = 8;
  /**
   * actionTarget holds each action's address, actionArgs its target frame and actionTime its
   * playback time in ms.
   */
  public String actionTarget [];
  public int actionTime [];
  public String actionArgs [];
  /**
   * Index of the next action not yet fired; it is only ever incremented, so an action that has
   * been passed never fires again.
   */
  public int t_count = 0;

  public String getAppletInfo() {
    return unscramble("");
  }

  /**
   * An empty array, so no parameter descriptions are offered.
   */
  public String[][] getParameterInfo() {
    return new String[0][];
  }

  public MenuItem menuItem;
  public CheckboxMenuItem[] checkboxItems = new CheckboxMenuItem[21];

  public boolean paused = false;
  public boolean loaded = false;
  public boolean muted = false;
  public boolean autoStart = true;
  public boolean active = true;

  public String label = "";
  public String description = "";

  public boolean ready = false;

  public Frame frame;
  public AppletContext appletContext;
  public long lastEventTime = 0L;
  public ControlButton hideFB;
  public Canvas hideCanvas;
  public Canvas displayCanvas;
  public Display display;
  public ControlButton secondButton;
  public Image image;

  public Thread thread = null;
  public boolean running = false;
  public AudioPlayer2 audioPlayer = null;
  public int loopCount = 1;
  public int mode = 0;
  public String currentFile = "";
  public int selectedIndex = -1;
  public int counter = 0;
  public URL baseUrl;
  public URL documentUrl;
  public boolean controlActive;

  public boolean cursorPending = false;
  public Thread loaderThread = null;
  public String[] playlistNames;
  public String[] playlistUrls;
  public int currentIndex = 0;
  public boolean autoPlay = true;
  public boolean loop = true;
  public boolean showControls = true;
  public boolean fullScreen = false;
  public boolean showStatus = true;
  public String fallbackUrl = unscramble("");
  public int timeoutSeconds = 30;
  public String errorMessage = null;
  public boolean initialized = false;

  public boolean soundEnabled = true;
  public boolean visible = true;

  public boolean captionsOn = true;
  public boolean audioToggleMode = false;
  public boolean animate = true;
  public String urlPrefix = null;

  public String mimeType = null;

  public String sourceName = null;
  public String author = null;
  public String copyright = null;

  public String filePath = null;

  public String lastError = null;

  public String hostName = null;
  public String userAgent = null;

  public double durationSeconds = 0.0;
  public String cacheKey = null;

  public String outputPath = null;
  public String inputPath = null;

  public boolean interrupted = false;

  public int bufferBits = 8;

  public int[] sampleOffsets;
  public int[] sampleLengths;

  public String prefixText = unscramble("");

  public String selectedName = null;

  public int bytesRead = 0;
  public int channelCount = 2;
  public int bitDepth = 8;
  public String[] entryNames;
  public int[] entryOffsets;
  public String[] entryPaths;
  public int entryCount = 0;

  public String lastUrl = null;
  public Vector pendingItems = null;

  public final String duration = unscramble("");
  public final String artist = unscramble("");
  public final String albumVal = unscramble("");
  public final String recordVal = unscramble("");
  public final String statusVal = unscramble("");
  public final String volVal = unscramble("");
  public final String dlVal = unscramble("");
  public final String loadVal = unscramble("");
  public final String sampVal = unscramble("");
  public final String errVal = unscramble("");
  public final String rightVal = unscramble("");
  public final String infoVal = unscramble("");
  public final String keyVal = unscramble("");
  public final String statusStringVal = unscramble("");
  public final String streamVal = unscramble("");
  public final String streamSVal = unscramble("");
  public final String keepVal = unscramble("");
  public final String fVal = unscramble("");
  public final String tVal = unscramble("");
  public final String AmVal = unscramble("");
  public final String loopval = unscramble("");
  public final String[][] menuLabels = {{unscramble(""), unscramble(""),
      unscramble("")},
      {unscramble(""), unscramble(""),
      unscramble("")},
      {unscramble(""), unscramble(""),
      unscramble("")},
      {unscramble(""), unscramble(""),
      unscramble("")}};
  public final String OkVal = unscramble("");
  public final String CancVal = unscramble("");
  public final String brwsVal = unscramble("");
  public final String RsetVal = unscramble("");
  public final String CBtn = unscramble("");
  public final String OBtn = unscramble("");
  public final String mc1BtnVal = unscramble("");
  public final String mc2BtnVal = unscramble("");
  public final String mc3BtnVal = unscramble("");

  public Color backgroundColor = Color.white;

  // Joins both values URL-encoded into one string.
  private String encodePair(String name, String value) {
    return new StringBuffer().append("").append(URLEncoder.encode(name)).
        append("").
        append(URLEncoder.encode(value)).toString();
  }

  /* Read by the player */

  public boolean appendSuffix = false;
  public boolean cacheAllowed = true;
  public int lengthMode = 0;
  public int displayFlags = 0;
  public boolean streamStarted = false;

  /**
   * Reads all parameters before building the controls and loads the caption file last; a parameter
   * present but not an integer makes number throw out of init.
   */
  public void init()
  {
    codeBase = getCodeBase();
    documentUrl = getDocumentBase();

    // Counting stops at the first missing index, so song0, song1 and song3 give a playlist of two.
    int n = 0;
    while (getParameter("song" + n) != null)
      n++;
    songlist = new String[n];
    playlistNames = new String[n];
    for (int i = 0; i < n; i++)
    {
      songlist[i] = getParameter("song" + i);
      // The title falls back to the song address when titleN is missing.
      playlistNames[i] = param("title" + i, songlist[i]);
    }
    start_playback = flag("autostart", start_playback);
    loop = flag("loop", loop);
    volume = number("volume", volume);
    jjmode = number("scripting", jjmode);
    currEntry = param("tracking", currEntry);
    trackingFlags = number("trackingflags", trackingFlags);
    separator = param("separator", separator);
    bannerDestination = param("banner", bannerDestination);
    imagetype = param("target", imagetype);
    appendPosition = flag("appendposition", appendPosition);
    videomode = flag("videomode", videomode);
    displayFlags = number("displayflags", displayFlags);
    appendSuffix = flag("appendsuffix", appendSuffix);
    cacheAllowed = flag("cache", cacheAllowed);
    lengthMode = number("lengthmode", lengthMode);
    timeoutSeconds = number("timeout", timeoutSeconds);
    playN = number("playN", playN);
    animating = flag("animate", animating);
    reanimate = flag("reanimate", reanimate);
    blocked = flag("blocked", blocked);
    playpending = flag("playpending", playpending);

    // segment table: from and to second of playback, address
    for (segmentCount = 0; getParameter("segmenturl" + segmentCount) != null; segmentCount++)
      ;
    // A missing bound defaults to 0, so a segment with neither bound matches only while playback
    // is in its first second.
    loval = new int[segmentCount];
    delayval = new int[segmentCount];
    segmentUrls = new String[segmentCount];
    for (int i = 0; i < segmentCount; i++)
    {
      loval[i] = number("segmentstart" + i, 0);
      delayval[i] = number("segmentend" + i, 0);
      segmentUrls[i] = getParameter("segmenturl" + i);
    }

    // timed actions: ms of playback (-1 on start, 99999999 at the end), address, target frame
    for (maxEntries = 0; getParameter("actionurl" + maxEntries) != null; maxEntries++)
      ;
    // checkEventTimes walks this table in order and assumes the times ascend; a missing target
    // frame defaults to the empty string.
    actionTime = new int[maxEntries];
    actionTarget = new String[maxEntries];
    actionArgs = new String[maxEntries];
    for (int i = 0; i < maxEntries; i++)
    {
      actionTime[i] = number("actiontime" + i, 0);
      actionTarget[i] = getParameter("actionurl" + i);
      actionArgs[i] = param("actiontarget" + i, "");
    }

    // Three rows: banner button, position bar, and a panel holding the three buttons.
    setLayout(new GridLayout(3, 1));
    animatemapbutton = new ControlButton("");
    add(animatemapbutton);
    mybar = new Display();
    add(mybar);
    Panel buttons = new Panel(new GridLayout(1, 3));
    mapbutton = new ControlButton("Play");
    buttons.add(mapbutton);
    // The Canvas-typed fields hold ControlButtons; action tells the buttons apart by reference.
    canvas = new ControlButton("Pause");
    buttons.add(canvas);
    canvas2 = new ControlButton("Stop");
    buttons.add(canvas2);
    add(buttons);

    popupMenu = new PopupMenu();
    menu = new Menu("Volume");
    // i from 0 to 20 gives labels 0% to 100%; only the item equal to the current volume starts
    // checked.
    for (int i = 0; i <= 20; i++)
    {
      choice[i] = new CheckboxMenuItem(i * 10 + "%", i * 10 == volume);
      menu.add(choice[i]);
    }
    popupMenu.add(menu);
    item = new MenuItem("About");
    popupMenu.add(item);
    add(popupMenu);

    loadCaptionFile();
  }

  /**
   * Returns the default only when the parameter is absent; an empty value is returned as is.
   */
  private String param(String name, String def)
  {
    String value = getParameter(name);
    return value != null ? value : def;
  }

  /**
   * The default goes through text and back, and the value is trimmed first, so " 30 " parses as
   * 30.
   */
  private int number(String name, int def)
  {
    return Integer.parseInt(param(name, "" + def).trim());
  }

  /**
   * Boolean.valueOf gives true only for "true" in any letter case; any other present value means
   * false.
   */
  private boolean flag(String name, boolean def)
  {
    return Boolean.valueOf(param(name, "" + def).trim()).booleanValue();
  }

  /**
   * The teardown thread is killed first so it cannot act on the player after it is disposed here.
   */
  public synchronized void destroy()
  {
    if (stop_thread != null && stop_thread.isAlive())
    {
      stop_thread.stop();
      stop_thread = null;
    }
    if ( player != null && player.closed == false ) {

      player.stopPlayback();
      player.dispose();
      player = null;
    }
    super.destroy();
  }

  /**
   * Order matters: the tracking ping, then actions timed at -1 fire through checkEventTimes(-1),
   * then autostart, and nowplaying is set before the thread is created so run picks the polling
   * loop.
   */
  public synchronized void start()
  {
    if ((trackingFlags & 1) == 1)
    {
      pingUrl(unscramble(""));
    }
    checkEventTimes(-1);
    if (start_playback)
    {
      startPlayback();
    }
    nowplaying = true;
    if (play_thread == null)
    {
      play_thread = new Thread(this, unscramble(""));
      play_thread.start();
    }
    // Kills a teardown thread left by a recent stop, which would otherwise dispose the player 2 s
    // later.
    if (stop_thread != null && stop_thread.isAlive())
    {
      stop_thread.stop();
      stop_thread = null;
    }
    super.start();
  }

  /**
   * nowplaying is cleared before the teardown thread starts, because run reads it on entry to
   * choose its mode.
   */
  public synchronized void stop()
  {

      if ( player != null && player.closed == false ) {

	  player.stopPlayback();
	  player.dispose();
	  player = null;
      }

    nowplaying = false;
    if (play_thread != null)
    {
      if (play_thread.isAlive())
      {
        play_thread.stop();
        play_thread = null;
      }
    }
    if (stop_thread == null)
    {
      stop_thread = new Thread(this, unscramble(""));
      stop_thread.start();
    }
    super.stop();
  }

  public boolean action(Event evt, Object arg)
  {
    // A meta-flagged event (right button) only opens the popup and skips all other handling.
    if (evt.metaDown())
    {
      popupMenu.show(this, evt.x, evt.y);
    }
    else
    {
      if (evt.target == item)
      {
        try
        {
          getAppletContext().showDocument(new URL(unscramble("")), unscramble(""));
        }
        catch (Exception ex)
        {
        }
      }
      // Unchecks all 21 items, checks the chosen one and applies its percent: choice[7] gives
      // volume 70.
      for (int i = 0; i <= 20; i++)
      {
        if (evt.target == choice[i])
        {
          for (int j = 0; j <= 20; j++)
            choice[j].setState(false);

          choice[i].setState(true);
          volume = i * 10;
          if (player != null && player.player != null)
          {
            player.player.setPercent(volume);
          }
        }
      }

      // Outside video mode Play starts playback; in video mode it toggles through mapbutton.ready.
      if (evt.target == mapbutton)
        if ( videomode )
          toggle_audio();
        else
          startPlayback();

      if (evt.target == canvas)
        if ( videomode )
          toggle_audio_pause();
        else
          pause_audio();

      if (evt.target == canvas2)
        if ( videomode )
	  toggle_audio();
        else
	  stop_audio();
      if (evt.target == mybar)
      {
	// The bar's position is a fraction of the track length, turned into milliseconds by
	// seek_audio_percentage.
	seek_audio_percentage(mybar.getPosition());
      }
      if (evt.target == animatemapbutton)
      {

          // Two event arguments only change the frame cursor, the second showing a hand only when
          // a segment is active or when no segment table exists but a banner destination does; any
          // other argument opens the current segment's page.
          if ( evt.arg != null && evt.arg.toString().equals( unscramble("") ) ) {

              ourFrame.setCursor(Frame.DEFAULT_CURSOR);

          } else if ( evt.arg != null && evt.arg.toString().equals( unscramble("") ) ) {

                  boolean cursorstatus = false;

                  if ( getCurrentSegment() != -1 ) {

                      cursorstatus = true;

                  } else if ( segmentCount <= 0 && bannerDestination != null ) {

                      cursorstatus = true;
                      prev_frame_clicked = true;
                      
                  }

                  if ( ! animatemapbutton.busy )
                      if ( cursorstatus == true ) {
                          if ( prev_frame_clicked == false  )
                              ourFrame.setCursor( Frame.HAND_CURSOR );
                          else
                              ourFrame.setCursor( Frame.HAND_CURSOR );
                      }

	  } else {

              openCurrentStream();

          }
      }
      // This else pairs only with the check on the applet itself, so every other target is also
      // passed to super.action.
      if (evt.target == this)
      {
        runJavaScript(callbackOnTimer);
      }
      else
        super.action(evt, arg);

    }
    // Always reports the event as unhandled.
    return false;
  }

  /**
   * Builds an image from a string: char values 0 and 1 minus 256 give width and height, and each
   * later pair of chars gives one pixel as (first << 16) + second. A string of length 8 yields 3
   * pixels; an odd last char is ignored. The pixel count is not checked against width times
   * height.
   */
  public ImageProducer createImageProducer(String x)
  {
    int f1, f0, np;

    // the first two chars hold width and height, each pair of chars after them one pixel
    np = (x.length() / 2) - 1;
    f0 = x.charAt(0) - 256;
    f1 = x.charAt(1) - 256;
    int[] pixel;
    pixel = new int[np];

    int i = 2;
    for (int j = 0; j < np; j++)
    {
      int i1 = x.charAt(i++);
      int i2 = x.charAt(i++);

      pixel[j] = (i1 << 16) + i2;

    }

    return (new MemoryImageSource(f0, f1, pixel, 0, f0));

  }

    /**
     * Runs in two modes chosen by nowplaying on entry. In teardown mode it sleeps 2 s and disposes
     * the player. In polling mode it loops every 200 ms while playN is nonzero: it fires due
     * actions, blinks the play button, repaints the controls and serves play requests left by
     * play_audio; interruptions are swallowed, so only Thread.stop or a change to playN ends it.
     */
    public void run()
    {
	
	if ( ! nowplaying )
        {
          try
          {
            Thread.sleep(2000);
          }
          catch (InterruptedException ex)
          {
          }
          if (player != null && player.closed == false )
          {
            player.stopPlayback();
            player.dispose();
            player = null;
          }
        }
      else
      {
        boolean toggle = true;
        int tick = 0;
        if (mapbutton != null && animating && reanimate)
          mapbutton.startAnimation();

        while (playN != 0)
        {
            try
            {

                checkPlaybackPosition();
                if (mapbutton != null && animating && reanimate)
                {
                  if (mapbutton.pressed)
                  {
                    mapbutton.setHighlight(true);
                    toggle = false;
                    tick = 0;
                  }
                  else
                  {
                    if (reanimate == false)
                    {
                      mapbutton.setHighlight(false);
                    }
                    else
                    {
                      tick++;
                      // With 200 ms sleeps this flips the highlight on ticks 1, 6, 11 and so on,
                      // about once a second; a pressed button holds the highlight and resets the
                      // count.
                      if (tick % 5 == 1)
                      {
                        mapbutton.setHighlight(toggle);
                        toggle = !toggle;
                      }
                    }
                  }
                }

                if (mapbutton != null)
                  mapbutton.repaint();
                if (canvas != null)
                  canvas.repaint();
                if (canvas2 != null)
                  canvas2.repaint();
                if (animatemapbutton != null)
                  animatemapbutton.repaint();
                // play_audio only sets this flag, so the playback it asks for starts here on the
                // polling thread.
                if ( playbuttonset )
                {
                  playbuttonset = false;
                  startPlayback();
                }

                Thread.sleep(200);
              }
              catch (InterruptedException ex)
              {
              }
	}
      }
    }

    /**
     * Stops the play button's animation once and clears animating; the player itself is not
     * touched.
     */
    public void releasePlayer() {

      if ( animating ) {
        mapbutton.stopAnimation();
        animating = false;
      }
    }

  /**
   * Escape runs a script and returns true unless evaluation throws; every other key is reported as
   * unhandled.
   */
  public boolean keyDown(Event evt, int key)
  {
    switch (key)
    {
      case Event.ESCAPE:
        return runJavaScript(unscramble(""));
      default:
        return false;
    }
  }

  /**
   * mapbutton.ready decides whether this stops playback or starts it.
   */
  public synchronized void toggle_audio()
  {
    if ( !mapbutton.ready)
      stop_audio();
    else
      startPlayback();
  }

  public synchronized void toggle_audio_pause()
  {
    if ( !mapbutton.ready)
      pause_audio();
    else
      play_audio();

  }

  /**
   * Position in ms, or 0 when no inner player exists.
   */
  public synchronized int get_pos() {
    if (player != null && player.player != null)
      return player.player.getPlaybackMs();
    else
      return 0;
  }

  /**
   * Length in ms, or -1 when no inner player exists.
   */
  public synchronized int get_length() {
    if (player != null && player.player != null)
      return player.player.getLengthMs();
    else
      return -1;
  }

  public synchronized String get_status()
  {
    if (player != null && player.player != null)
      return player.player.getStatus();
    else
      return unscramble("");
  }

  /**
   * Takes ms and passes whole seconds, truncated: 65500 seeks to 65.
   */
  public synchronized void seek_audio(int newpos)
  {
    if (player != null && player.player != null)
    {
      player.seek(newpos / 1000);
    }
  }

  /**
   * pos is a fraction of the length: 0.25 of 180000 ms gives 45000 ms, a seek to 45 s; a length of
   * zero or less skips the seek.
   */
  public synchronized void seek_audio_percentage(double pos)
  {
    if (player != null && player.player != null)
    {
      int length = player.player.getLengthMs();
      if (length > 0)
      {
        seek_audio((int) (pos * length));
      }
    }
  }

  /**
   * Leaves Play and Pause enabled and Stop and the bar disabled, and ends the animation before
   * stopping the player.
   */
  public synchronized void stop_audio()
  {

    if (player != null)
    {

      mapbutton.enable(true);
      canvas.enable(true);
      canvas2.enable(false);
      mybar.enable(false);

      if ( animating ) {
        mapbutton.setHighlight(false);
        mapbutton.stopAnimation();
        animating = false;
      }
      player.stopPlayback();
    }
  }

  /**
   * Playback starts within about 200 ms, and only while the polling loop runs.
   */
  public synchronized void play_audio() {
      playbuttonset = true;
  }

  /**
   * Creates the player lazily, only when AudioEnvironment reports support; a zero playN logs a
   * message with the code base instead of playing.
   */
  public synchronized void startPlayback()
  {
      if ( retryCaptions )
        loadCaptionFile();

    if ( player == null && AudioEnvironment.isSupported() )
    {
      player = new AudioPlayer2(
      this, unscramble(""));
    }
    if (player != null )
    {
      releasePlayer();
      
      if ( playN != 0 )
      {
        mapbutton.setHighlight( false );
        mapbutton.stopAnimation();
        mapbutton.enable(false);
        canvas.enable(true);
        canvas2.enable(true);
        mybar.setPosition(0.0f);
        mybar.enable(true);
        player.play();

      }
      else
        Log.showMessage(unscramble("") + codeBase);

    }
  }

  /**
   * Pause is disabled while paused and Play enabled; a negative playN stops instead.
   */
  public synchronized void pause_audio()
  {
    if (player != null)
    {
      releasePlayer();
      if (playN >= 0)
      {
        mapbutton.enable(true);
        canvas.enable(false);
        canvas2.enable(true);
        player.pause();
      }
      else
        stop_audio();
    }
  }

  /**
   * Stores a script string for scripting callers; runJavaScript is what evaluates such strings.
   */
  public void set_callbackOnPlay(String callbackfunc)
  {
    callbackOnPlay = callbackfunc;
  }

  public void set_callbackOnTimer(String callbackfunc,
                                  double interval)
  {
    callbackOnTimer = callbackfunc;
    timerInterval = interval;
  }

  public void set_callbackOnStop(String callbackfunc)
  {
    callbackOnStop = callbackfunc;
  }

  /**
   * Indexes the playlist with the player's current index, or returns "" without a player.
   */
  public synchronized String get_currentstreamurl()
  {
    if (player != null)
    {
      return songlist[player.currentIndex];
    }
    else
      return "";
  }

  /**
   * Skips by one track forward, and fast_backward by one back, through the player.
   */
  public synchronized void fast_forward()
  {
    if (player != null)
    {
      player.skip(1);
    }
  }

  public synchronized void fast_backward()
  {
    if (player != null)
    {
      player.skip(-1);
    }
  }

  public synchronized void start_with(int track)
  {
    if (player != null)
    {
      player.startWith(track);
    }
  }

  /**
   * Only the upper bound is checked, so a negative idx throws ArrayIndexOutOfBoundsException; the
   * player then reloads the playlist.
   */
  public synchronized void set_audiostreamurl(int idx, String newurl)
  {
    if (idx < songlist.length)
    {
        songlist[idx] = newurl;
      if (player != null)
      {
          player.reloadPlaylist();
      }
    }
  }

  /**
   * Returns false only when evaluation throws, so it also returns true when scripting is off or
   * function is null and nothing ran.
   */
  public boolean runJavaScript(String function)
  {
    try
    {
      if (jjmode == 1 && function != null)
      {
        JSObject win =
            JSObject.getWindow(this);
        win.eval(function);
      }
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Since runJavaScript returns true unless it throws, the bar is activated only when the Escape
   * script fails.
   */
  public boolean gotFocus(Event evt, Object arg)
  {
    boolean res = true;
    long timetest = System.currentTimeMillis();

    if (playpending == true)
    {
      if (timetest > lastime + 100)
      {
        if (!keyDown(evt, Event.ESCAPE))
          mybar.activate();
      }
    }
    lastime = timetest;

    return res;
  }

  /**
   * Reports the arguments as one ping when tracking is set, with back and timeLeft joined
   * directly; returns 1 when it pinged and 0 otherwise.
   */
  public int colldet(String name, URL obj, int front,
                     int back, int timeLeft, int viewtime)
  {

    if ( currEntry != null ) { 

	pingUrl(unscramble("") + name + unscramble("") + URLEncoder.encode(obj.toString()) + unscramble("") + front + unscramble("") + back + "" + timeLeft + unscramble("") + viewtime );
	return 1;

    }

    return 0;
  }

  /**
   * Builds the address from the tracking base, p, the current time in ms and the separator,
   * resolves it against the code base, turns caching off and reads the reply to the end unused.
   * Returns 1 on any exception after closing the stream, and 0 otherwise, also when tracking is
   * unset.
   */
  public int pingUrl(String p)
  {

    URL teststamp;
    InputStream uis = null;

    if (currEntry != null)
    {
        try {

	    String currEntryAdd;

	    if ( currEntry.indexOf( "" ) == -1 )
		currEntryAdd = currEntry + "" + p;
	    else
		currEntryAdd = currEntry + "" + p;

	    Date d = new Date();
	    String s = currEntryAdd + unscramble("") + d.getTime();

	    s += separator;

	    teststamp = new URL( codeBase, s );

	    URLConnection uc = teststamp.openConnection();

	    if ( uc != null ) {
		uc.setUseCaches(false);
		uis = uc.getInputStream();

		if ( uis != null ) {
		    int bytex;

		    while ((bytex = uis.read()) >= 0)
		    {
		    }
		    uis.close();
		}


	    }
	} catch (Exception ex2) {
            try { if ( uis != null ) uis.close(); } catch ( Exception ex3 ) {}
            return 1;
        }
    }
    return 0;
  }

  /**
   * Picks the active segment's URL, or the banner URL when the table is empty. With appendPosition
   * it appends the encoded source URL and position in ms while a player is active, then the banner
   * button's click coordinates. The page opens in the imagetype frame unless a pre-table click
   * sent it without a frame; returns the segment index or -1.
   */
  public int openCurrentStream()
  {
      int curr = getCurrentSegment();
      URL windowURL = null;
      try {
	  String refURL = null;

	  if ( curr >= 0 )
	      refURL = segmentUrls[curr];
	  else // see if during start-up mode
	  {
	      if (segmentCount <= 0)
		  refURL = bannerDestination;
	  }

          if ( refURL != null ) {

          if ( appendPosition == true ) {

	      String alteredURL = "";

	      if ( refURL.indexOf( "" ) == -1 )
		  alteredURL = refURL + "";
	      else
		  alteredURL = refURL + "";

	      if ( player != null && player.sourceUrl != null && player.player != null )
		  alteredURL += unscramble("") + (player!=null ? URLEncoder.encode(player.sourceUrl.toString()):null ) + unscramble("") + get_pos();

	      refURL = alteredURL + unscramble("") + animatemapbutton.clickX + "" + animatemapbutton.clickY;
          }

          windowURL = new URL( codeBase, refURL );
          
          if ( !prev_frame_clicked )
              getAppletContext().showDocument( windowURL, imagetype );

          else {
              prev_frame_clicked = false;
              getAppletContext().showDocument( windowURL );

          }

      } // end if refURL != null

      } catch (MalformedURLException e) {
	  // A malformed address is only printed, and windowURL is still null there.
	  System.out.println(unscramble("")+ windowURL );
        }

      return curr;

  }

  // Return current segment in table, or -1 if no segment now
  public int getCurrentSegment()
  {
    // A startup value can match a segment with a negative start: one from -1 to 10 matches before
    // playback unless blocked, since blocking gives -2.
    int curr;

    // Set to -2 if interrupted at startup, -1 if no startup,
    // else the time from start of stream
    if (get_pos() <= 0)
    {
      if (!blocked)
        curr = -1;
      else
        curr = -2;
    }
    else
    {
      // 12345 ms gives second 12; when segments overlap, the first in table order wins.
      curr = get_pos() / 1000;
    }
    for (int i = 0; i < segmentCount; i++)
    {
      if (curr >= loval[i] && curr <= delayval[i])
      {
        return i;
      }
    }
    return -1;
  }

  // Opens the next scheduled action URL once its time has been reached
  public boolean checkEventTimes(int time)
  {
    boolean feedback = false;

    if (t_count < maxEntries)
    {

      while ( ( t_count < (maxEntries - 1 ) ) &&
              (time >= actionTime[ t_count + 1 ] ) ) {
        t_count++;
      }

      if (time == actionTime[t_count] ||
          ( time > actionTime [ t_count ] && actionTime[ t_count ] >= 0
           && actionTime[t_count] < 99999999 ) )
      {

        try
        {
          URL nexturl = new URL( codeBase, actionTarget[t_count] );
          getAppletContext().showDocument( nexturl, actionArgs[t_count] );

          t_count++;
          feedback = true;

        }
        catch (Exception ex)
        {
          feedback = false;
        }
      }
    }

    return feedback;
  }

  public boolean checkPlaybackPosition()
  {
    int t = -1;
    boolean result = false;

    // Without an inner player no actions are checked; only positive positions are passed, which
    // keeps start-time entries from firing here.
    if (player != null && player.player != null )
    {
      t = player.player.getPlaybackMs();
    } else return false;
    if (t > 0)
    {
      result = checkEventTimes(t);
    }
    return result;
  }

  /**
   * Always returns true, consuming every mouse-up.
   */
  public boolean mouseUp(Event e, int x, int y)
  {
    if (e.metaDown())
    {
      popupMenu.show(this, x, y);
    }
    return true;
  }

  /**
   * Reads the caption file named by a parameter, relative to the code base. Each line is cut at a
   * marker, trimmed and kept only when longer than 10 chars, and kept lines are joined onto
   * captionText. A failure sets retryCaptions so startPlayback tries again.
   */
  public void loadCaptionFile() {

      String captionFile;

      if ( ( captionFile = getParameter( unscramble("") ) ) != null ) {

        retryCaptions = false;
        BufferedReader textReader = null;
        try {

            URL FC = new URL( codeBase, captionFile );

            textReader =
                new BufferedReader( new InputStreamReader(FC.openStream()));

            String tmp;

            while ( (tmp = textReader.readLine()) != null ) {

                int pos = tmp.indexOf( "" );

                if ( pos != -1 )
                    tmp = tmp.substring(0, pos);

                tmp = tmp.trim();

                if ( tmp.length() > 10 ) {

                    if ( captionText == null )
                        captionText = tmp;
                    else
                        captionText += "" + tmp;

                }
            }

            textReader.close();

        } catch ( Exception ef ) {
            System.out.println( unscramble("") + captionFile );
            retryCaptions = true;
            try { if ( textReader != null ) textReader.close(); } catch ( Exception ex3 ) {}
        }
      }
  }

  /**
   * XORs each char with a key picked by position modulo 5 (47, 97, 61, 4, then 33). It is its own
   * inverse: code 65 at position 0 becomes 65 ^ 47 = 110, and XOR with 47 again gives 65.
   */
  private static String unscramble( String s ) {

    char[] vb = s.toCharArray();
    int a = vb.length;

      for (int b = 0; b < a; b ++ ) {
	  int app = 33;
	  
	  switch ( b % 5 ) {
	      
	  case 0:
	      app = 47;
	      break;
	  case 1:
	      app = 97;
	      break;
	  case 2:
	      app = 61;
	      break;
	  case 3:
	      app = 4;
	      break;
	  default:
	      break;
	  }
	  
	  vb[b] = (char) ( vb[b] ^ app );
      }
      
      s = new String( vb );

    return s;

  }

}
