import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class audioclipstream
    extends Applet
    implements Runnable, Callback {

  public String getAppletInfo() {
    return zkmToString("");
  }

  public String[][] getParameterInfo() {
    return new String[0][];
  }

  public PopupMenu popupMenu;
  public MenuItem menuItem;
  public Menu menu;
  public CheckboxMenuItem[] checkboxItems = new CheckboxMenuItem[21];

  public int volume = 100;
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
  public String fallbackUrl = zkmToString("");
  public int timeoutSeconds = 30;
  public String errorMessage = null;
  public String captionText = null;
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
  public String separator = "";

  public boolean interrupted = false;

  public int bufferBits = 8;

  public int[] sampleOffsets;
  public int[] sampleLengths;
  public String[] segmentUrls;

  public boolean appendPosition = false;
  public String prefixText = zkmToString("");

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

  public final String duration = zkmToString("");
  public final String artist = zkmToString("");
  public final String albumVal = zkmToString("");
  public final String recordVal = zkmToString("");
  public final String statusVal = zkmToString("");
  public final String volVal = zkmToString("");
  public final String dlVal = zkmToString("");
  public final String loadVal = zkmToString("");
  public final String sampVal = zkmToString("");
  public final String errVal = zkmToString("");
  public final String rightVal = zkmToString("");
  public final String infoVal = zkmToString("");
  public final String keyVal = zkmToString("");
  public final String statusStringVal = zkmToString("");
  public final String streamVal = zkmToString("");
  public final String streamSVal = zkmToString("");
  public final String keepVal = zkmToString("");
  public final String fVal = zkmToString("");
  public final String tVal = zkmToString("");
  public final String AmVal = zkmToString("");
  public final String loopval = zkmToString("");
  public final String[][] menuLabels = {{zkmToString(""), zkmToString(""),
      zkmToString("")},
      {zkmToString(""), zkmToString(""),
      zkmToString("")},
      {zkmToString(""), zkmToString(""),
      zkmToString("")},
      {zkmToString(""), zkmToString(""),
      zkmToString("")}};
  public final String OkVal = zkmToString("");
  public final String CancVal = zkmToString("");
  public final String brwsVal = zkmToString("");
  public final String RsetVal = zkmToString("");
  public final String CBtn = zkmToString("");
  public final String OBtn = zkmToString("");
  public final String mc1BtnVal = zkmToString("");
  public final String mc2BtnVal = zkmToString("");
  public final String mc3BtnVal = zkmToString("");

  public Color backgroundColor = Color.white;

  // Joins both values URL-encoded into one string.
  private String encodePair(String name, String value) {
    return new StringBuffer().append("").append(URLEncoder.encode(name)).
        append("").
        append(URLEncoder.encode(value)).toString();
  }
}
