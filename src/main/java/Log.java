/*
 * Shows a modal message dialog with one left-aligned label per carriage-return-separated line of
 * text and a centred OK button under them. showMessage creates one static parent Frame on first
 * use and reuses it after that. It sizes that frame to the dialog, centres the dialog on the
 * screen and shows it. Pressing OK hides both the dialog and that frame.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

public class Log extends Dialog {
	/**
	 * Compared against each event's target in action to detect the OK press.
	 */
	public Button okButton;

	public Log(Frame parent, String text) {
		// Passing true makes the dialog modal to the given frame.
		super(parent, true);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		this.okButton = new Button(unscramble(""));

		setLayout(gridbag);

		int pos = 0;
		int nextpos = 0;
		// Each pass takes the text up to the next '\r' as one label, so "A\rB" gives labels "A"
		// and "B", a trailing '\r' gives an empty last label, and a null text throws
		// NullPointerException.
		while (true) {
			nextpos = text.indexOf("\r", pos);
			String str;
			if (nextpos >= 0) {
				str = text.substring(pos, nextpos);
				pos = nextpos + 1;
			} else {
				str = text.substring(pos);
			}

			String jal = new StringBuffer().append(unscramble("")).append(str)
					.toString();

			Label label = new Label(jal);

			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;

			c.gridx = 20;
			c.ipadx = 5;
			c.ipady = 0;
			c.weightx = 0.0D;
			c.weighty = 0.0D;
			c.gridwidth = GridBagConstraints.REMAINDER;
			// Lines before the last get height 11 while the last takes RELATIVE, so the button
			// added next with REMAINDER height sits in the final row.
			if (nextpos >= 0)
				c.gridheight = 11;
			else
				c.gridheight = GridBagConstraints.RELATIVE;
			gridbag.setConstraints(label, c);
			add(label);
			if (nextpos < 0)
				break;
		}
		c.anchor = GridBagConstraints.CENTER;

		c.gridx = 20;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.gridwidth = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		// Insets are set only here, so the labels keep the constraint's default insets.
		c.insets = new Insets(5, 0, 10, 0);
		gridbag.setConstraints(this.okButton, c);
		add(this.okButton);

		pack();
	}

	/**
	 * Returns true for every event, so no event passes on to the parent.
	 */
	public boolean action(Event evt, Object arg) {
		if (evt.target == this.okButton) {
			hide();
			if (parentFrame != null) {
				parentFrame.hide();
			}

		}

		return true;
	}

	/**
	 * Shared by every dialog showMessage creates.
	 */
	public static Frame parentFrame = null;

	public static void showMessage(String text) {
		if (parentFrame == null) {
			parentFrame = new Frame(unscramble(""));
		}
		Log dlg = new Log(parentFrame, text);
		parentFrame.resize(dlg.size().width, dlg.size().height);

		Dimension frameSize = dlg.getSize();
		Dimension screenSize = dlg.getToolkit().getScreenSize();

		// Centres the dialog, for example a 300-pixel-wide dialog on a 1280-pixel screen gets x =
		// 490.
		dlg.setLocation(Math.round((screenSize.width - frameSize.width) / 2),
				Math.round((screenSize.height - frameSize.height) / 2));

		dlg.pack();
		dlg.toFront();
		dlg.show();
	}

	/**
	 * XORs each character with one of five keys chosen by its index modulo 5, so applying it twice
	 * gives back the input.
	 */
	private static String unscramble(String input) {
		char[] t1 = input.toCharArray();
		for (int i = 0; i < t1.length; i++) {
			int myKey;
			switch (((i % 5) & 0x7FFFFFFF)) {
			case 3:
				myKey = 60;
				break;
			case 2:
				myKey = 18;
				break;
			case 1:
				myKey = 57;
				break;
			case 0:
				myKey = 127;
				break;
			default:
				myKey = 80;
			}
			t1[i] = (char) (t1[i] ^ myKey);
		}
		return new String(t1);
	}
}
