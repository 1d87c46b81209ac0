/*
 * Tests start the program as Logic.main and as the applet, and end it with a window-closing event.
 * Stored preferences set the window bounds, the window state and the file to reopen; closing
 * writes them back and calls System.exit. refuseExit turns that call into an exception, so the
 * test JVM stays up and can read the status.
 */
package se.ralbevia.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.AccessControlException;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * The two starts and the end of the program.
 */
public class StartTest extends Ui {

	@Test
	public void startsWithTheStoredWindowAndReopensTheStoredFile() throws Exception {
		// With cleared preferences the window opens at (100, 100), 400 by 300, with four menus.
		assertEquals(new Rectangle(100, 100, 400, 300), frame.getBounds());
		assertEquals(4, frame.getJMenuBar().getMenuCount());
		prefs.putInt("x", 30);
		prefs.putInt("y", 40);
		prefs.putInt("width", 500);
		prefs.putInt("height", 350);
		// Without a window manager a frame cannot be maximized; the stored state is applied as it is.
		prefs.putInt("maximize", Frame.ICONIFIED);
		prefs.put("path", write("last.xml", BoardTest.MAP).getAbsolutePath());
		// start disposes the windows and runs main again, which reads the stored values.
		start();
		assertEquals(new Rectangle(30, 40, 500, 350), frame.getBounds());
		waitFor(() -> frame.getTitle().equals("Logic <last.xml>"));
		assertEquals(2, board.getComponentCount());
		// The iconified state shows up only later, so the test waits for it.
		waitFor(() -> frame.getExtendedState() == Frame.ICONIFIED);
		// An empty path opens no file, which leaves a plain title and an empty board.
		prefs.put("path", "");
		start();
		assertEquals("Logic", frame.getTitle());
		assertEquals(0, board.getComponentCount());
	}

	/** Refuses System.exit as a page host does, and notes the status asked for. */
	private static void refuseExit(int[] exit) {
		System.setSecurityManager(new SecurityManager() {
			// All other permission checks pass, so exit is the only call refused.
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exit[0] = status;
				throw new AccessControlException("exit");
			}
		});
	}

	@Test
	public void theAppletsBoldLaunchButtonShowsTheClosedEditorAgain() throws Exception {
		Logic[] applet = new Logic[1];
		edt(() -> {
			applet[0] = new Logic();
			applet[0].init();
		});
		// The first button in the applet's pane is Launch.
		JButton launch = all(applet[0].getContentPane(), JButton.class).get(0);
		assertEquals("Launch", launch.getText());
		assertTrue(launch.getFont().isBold());
		JFrame editor = Logic.getBoard().getFront().getFrame();
		refuseExit(new int[1]);
		try {
			// The close is posted with later, because it may open a dialog; with exit refused, the
			// editor window ends up disposed.
			later(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
			waitFor(() -> !editor.isDisplayable());
		} finally {
			System.setSecurityManager(null);
		}
		// Launch puts the disposed editor back on screen.
		later(() -> launch.doClick(0));
		waitFor(() -> editor.isShowing());
	}

	@Test
	public void closingAsksToSaveThenStoresTheWindowAndExits() throws Exception {
		Entity entity = entity();
		File file = saveAs("d.xml");
		move(entity.label, 50, 30);
		edt(() -> frame.setBounds(50, 60, 420, 310));
		int[] exit = { -1 };
		refuseExit(exit);
		try {
			// A save that fails keeps the window and the work.
			assertTrue(file.delete() && file.mkdir());
			later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			// Yes tries the save; the failure shows Ouch!, the window stays and exit is never
			// asked for.
			answer("Hold On ...", "Yes");
			answer("Ouch!", "Ok");
			assertTrue(frame.isDisplayable());
			assertEquals(-1, exit[0]);
			later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			// No closes without saving; exit is then asked with status 0, and the bounds set above
			// are stored.
			answer("Hold On ...", "No");
			waitFor(() -> !frame.isDisplayable());
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, exit[0]);
		assertEquals(50, prefs.getInt("x", 0));
		assertEquals(60, prefs.getInt("y", 0));
		assertEquals(420, prefs.getInt("width", 0));
		assertEquals(310, prefs.getInt("height", 0));
		// A window that is not maximized stores its state as Frame.NORMAL.
		assertEquals(Frame.NORMAL, prefs.getInt("maximize", -1));
	}
}
