import java.security.AccessControlException;
import java.security.Permission;

import javax.swing.JFrame;

import se.ralbevia.logic.Logic;

/**
 * Does a page host's part for the applet start: refuses System.exit as an applet page does,
 * constructs Logic, calls init() and shows the applet in a frame, as no applet host exists any
 * more. Closing the editor leaves the page open, and its Launch button shows the editor again.
 */
public class AppletHost {

	public static void main(String args[]) {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new AccessControlException("exit");
			}
		});
		Logic applet = new Logic();
		applet.init();
		JFrame page = new JFrame("Logic applet");
		page.getContentPane().add(applet);
		page.setSize(200, 100);
		page.setVisible(true);
	}
}
