/*
 * A seek bar canvas that holds a play position and a download progress, both fractions of its
 * width, plus a text. Its setters repaint, and a mouse release moves the position to the click and
 * posts an ACTION_EVENT.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;

/**
 * The seek bar: download progress, play position and a text; a click
 * sets the position and posts an ACTION_EVENT.
 */
public class Display extends Canvas
{
  public float position = 0;
  public float progress = 0;
  public String text = "";

  public void setTime(int pos, int total, String text)
  {
    // A total of 0 or less leaves the position unchanged instead of dividing by zero; for example,
    // 500 of 2000 gives 0.25.
    if (total > 0)
      position = (float) pos / total;
    this.text = text;
    repaint();
  }

  public void setProgress(float p)
  {
    progress = p;
    repaint();
  }

  public void setPosition(float p)
  {
    position = p;
    repaint();
  }

  public float getPosition()
  {
    return position;
  }

  public void activate()
  {
    requestFocus();
  }

  public boolean mouseUp(Event e, int x, int y)
  {
    // A meta click posts the event without moving the position.
    if (!e.metaDown())
      setPosition((float) x / size().width);
    postEvent(new Event(this, e.when, Event.ACTION_EVENT, x, y, 0, e.modifiers, null));
    return true;
  }

  public void paint(Graphics g)
  {
    int w = size().width;
    int h = size().height;
    g.setColor(Color.lightGray);
    g.fillRect(0, 0, w, h);
    g.setColor(Color.gray);
    // Progress fills the middle third of the height; the position is a 4-pixel marker centred on
    // its x.
    g.fillRect(0, h / 3, (int) (progress * w), h / 3);
    g.setColor(Color.blue);
    g.fillRect((int) (position * w) - 2, 0, 4, h);
    g.setColor(Color.black);
    g.drawString(text, 4, h - 4);
  }
}
