package se.ralbevia.logic;

import static java.awt.event.MouseEvent.BUTTON1;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Drives a real Logic window as a user does: its menus, its Front overlay for mouse and keys, and
 * its dialogs.
 */
public abstract class Ui {

	static {
		// The program's preferences go to the build folder, never to the user's own.
		System.setProperty("java.util.prefs.userRoot", "target/prefs");
	}

	protected static final Preferences prefs = Preferences.userNodeForPackage(Logic.class);

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	protected JFrame frame;
	protected Board board;
	protected Front front;

	@Before
	public void begin() throws Exception {
		prefs.clear();
		start();
		// A new document, whatever an earlier test left as the current file.
		Logic.resetChange();
		menu("File", "New");
	}

	@After
	public void close() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Starts the program as Logic.main does. */
	protected void start() throws Exception {
		close();
		edt(() -> Logic.main(new String[0]));
		board = Logic.getBoard();
		front = board.getFront();
		frame = front.getFrame();
		// The pointer enters the board, which hands input to the Front.
		edt(() -> board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)));
	}

	protected static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs r on the event thread without waiting for a modal dialog it may open, then lets the
	 * events that r posts run.
	 */
	protected static void later(Runnable r) throws Exception {
		SwingUtilities.invokeLater(r);
		edt(() -> {});
		edt(() -> {});
	}

	protected static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		edt(() -> {});
	}

	protected JMenuItem item(String... path) {
		Container menu = frame.getJMenuBar();
		for (String name : path) {
			Container next = null;
			for (Component c : menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents()) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(name)) {
					next = (Container) c;
				}
			}
			menu = next;
		}
		return (JMenuItem) menu;
	}

	protected void menu(String... path) throws Exception {
		JMenuItem item = item(path);
		later(() -> item.doClick(0));
	}

	protected static Dialog dialog(String title) throws Exception {
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(title)) {
					found[0] = (Dialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The components of that type inside c, in order. */
	protected static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	/** The button with that text of the dialog with that title. */
	protected static AbstractButton button(String title, String text) throws Exception {
		for (AbstractButton b : all(dialog(title), AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	/** Presses a button of the dialog with that title. */
	protected static void answer(String title, String text) throws Exception {
		AbstractButton b = button(title, text);
		later(() -> b.doClick(0));
	}

	/** Picks a file in the chooser dialog with that title. */
	protected static void choose(String title, File file) throws Exception {
		JFileChooser chooser = all(dialog(title), JFileChooser.class).get(0);
		later(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	protected void open(File file) throws Exception {
		menu("File", "Open...");
		choose("Open", file);
		waitFor(() -> frame.getTitle().equals("Logic <" + file.getName() + ">"));
	}

	protected File saveAs(String name) throws Exception {
		File file = new File(dir.getRoot(), name);
		menu("File", "Save As...");
		choose("Save", file);
		waitFor(() -> frame.getTitle().equals("Logic <" + name + ">"));
		return file;
	}

	protected File write(String name, String text) throws Exception {
		File file = new File(dir.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	protected static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	/** The centre of c in board coordinates. */
	protected Point at(Component c) {
		return SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, board);
	}

	/**
	 * A mouse event on the Front at a board point. A click may open a modal editor; any other
	 * event runs at once, so an exception that it throws fails the test.
	 */
	protected void mouse(int id, Point p, int button) throws Exception {
		Point f = Front.convertPoint(frame.getContentPane(), p, front);
		int mask = button == BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
		Runnable event = () -> front.dispatchEvent(new MouseEvent(front, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0 : mask,
				f.x, f.y, 1, false, id == MouseEvent.MOUSE_DRAGGED ? 0 : button));
		if (id != MouseEvent.MOUSE_CLICKED) {
			edt(event);
		}
		later(id == MouseEvent.MOUSE_CLICKED ? event : () -> {});
	}

	protected void drag(Point from, Point to, int button) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, from, button);
		mouse(MouseEvent.MOUSE_DRAGGED, new Point((from.x + to.x) / 2, (from.y + to.y) / 2), button);
		mouse(MouseEvent.MOUSE_DRAGGED, to, button);
		mouse(MouseEvent.MOUSE_RELEASED, to, button);
	}

	/** Drags a glyph by its label with the left button. */
	protected void move(Component label, int dx, int dy) throws Exception {
		Point from = at(label);
		drag(from, new Point(from.x + dx, from.y + dy), BUTTON1);
	}

	protected void click(Point p, int button) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, p, button);
		mouse(MouseEvent.MOUSE_RELEASED, p, button);
		mouse(MouseEvent.MOUSE_CLICKED, p, button);
	}

	protected void key(int id, int code, int modifiers) throws Exception {
		later(() -> frame.dispatchEvent(new KeyEvent(frame, id, System.currentTimeMillis(), modifiers, code,
				KeyEvent.CHAR_UNDEFINED)));
	}

	protected Entity entity() throws Exception {
		menu("Create", "Entity");
		return (Entity) board.getComponent(board.getComponentCount() - 1);
	}

	protected Attribute attribute() throws Exception {
		menu("Create", "Attribute");
		return (Attribute) board.getComponent(board.getComponentCount() - 1);
	}
}
