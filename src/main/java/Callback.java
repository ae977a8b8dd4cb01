/**
 * Marks the objects that the page and the playlist call back: the applet and its player.
 */
public interface Callback {
}
