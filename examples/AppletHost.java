import javax.swing.JFrame;

import se.ralbevia.logic.Logic;

/**
 * Does a page host's part for the applet start: constructs Logic, calls init() and shows the
 * applet in a frame, as no applet host exists any more.
 */
public class AppletHost {

	public static void main(String args[]) {
		Logic applet = new Logic();
		applet.init();
		JFrame page = new JFrame("Logic applet");
		page.getContentPane().add(applet);
		page.setSize(200, 100);
		page.setVisible(true);
	}
}
