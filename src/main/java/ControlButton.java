/*
 * A clickable canvas button. mouseDown marks it pressed; mouseUp clears that, records the release
 * point in clickX and clickY, and posts an ACTION_EVENT to its container. Each change of state
 * repaints, so paint draws the current flags.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A button of the applet's controls; a click posts an ACTION_EVENT.
 * Its art is gone: it draws its label on a blank face.
 */
public class ControlButton extends Canvas
{
  public String label;
  public boolean pressed = false;
  public boolean ready = true;
  public boolean busy = false;
  public boolean highlight = false;
  public int clickX;
  public int clickY;

  public ControlButton(String label)
  {
    this.label = label;
  }

  public void enable(boolean on)
  {
    ready = on;
    repaint();
  }

  public void setHighlight(boolean on)
  {
    highlight = on;
    repaint();
  }

  public void startAnimation()
  {
    repaint();
  }

  public void stopAnimation()
  {
    repaint();
  }

  public boolean mouseDown(Event e, int x, int y)
  {
    pressed = true;
    repaint();
    return true;
  }

  public boolean mouseUp(Event e, int x, int y)
  {
    pressed = false;
    clickX = x;
    clickY = y;
    repaint();
    // The event is posted on release only, after pressed is cleared, so a handler sees the button
    // already up.
    postEvent(new Event(this, e.when, Event.ACTION_EVENT, x, y, 0, e.modifiers, null));
    return true;
  }

  public void paint(Graphics g)
  {
    int w = size().width;
    int h = size().height;
    // Pressed or highlighted takes precedence over ready; a button that is none of these is drawn
    // gray.
    g.setColor(pressed || highlight ? Color.orange : ready ? Color.lightGray : Color.gray);
    g.fill3DRect(0, 0, w, h, !pressed);
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    // Centres the label: x halves the leftover width, and y puts the baseline near mid-height.
    g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent()) / 2 - 2);
  }
}
