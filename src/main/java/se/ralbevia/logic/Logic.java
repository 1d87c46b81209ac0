/*
 * A Swing editor, run as an application or an applet, that keeps a board of nested entity and
 * attribute glyphs, loads and saves them as XML, and can cut an imported image into tiles. The
 * constructor must run first: it builds the frame and menus, wires the board to its glass pane and
 * sets the static fields that every other method uses. Each registered glyph is kept in the
 * id-keyed objects map, and each recorded change is appended to the chain that undo consumes from
 * its end. The current, path and change fields together decide what Save writes and whether a
 * dialog asks to save first.
 */
package se.ralbevia.logic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Swing GUI that contains and scrolls all logical elements/components. Also
 * contains the main method.
 */
public class Logic extends JApplet {

	/**
	 * Change kinds recorded in the undo chain; each is a distinct power of two, so no two kinds
	 * share a value.
	 */
	public static final int CREATE = 1;
	public static final int DESTROY = 2;
	public static final int ATTACH = 4;
	public static final int DETACH = 8;
	public static final int LINK = 16;
	public static final int SHARD = 32;
	public static final int SHARE = 64;
	public static final int TOGGLE = 128;
	public static final int NAME = 256;
	public static final int VALUE = 512;
	public static final int TYPE = 1024;
	public static final int MOVE = 2048;
	public static final int RESIZE = 4096;
	public static final int IMPORT = 8192;
	public static final int COMMENT = 16384;

	/**
	 * Glyph id to glyph map.
	 */
	private static TreeMap objects;

	/**
	 * A chain of the recorded changes.
	 */
	private static Vector chain;

	/**
	 * Installed as the frame's glass pane and handed to the board, so it draws above the scrolled
	 * content.
	 */
	private static Front front;

	private static Board board;
	
	/**
	 * The single instance, set at the start of the constructor; static methods use it to reach the
	 * package preference node.
	 */
	private static Logic logic;

	private static JScrollPane scroll;

	/**
	 * Chooser for logic documents; the importer below is kept apart so it remembers its own
	 * directory for images.
	 */
	private static JFileChooser chooser;

	private static JFileChooser importer;

	private static JFrame frame;

	/**
	 * Enabled only while the change flag is set.
	 */
	private static JMenuItem save;

	/**
	 * Absolute path of the file last loaded or saved, or null for a new document; load skips a
	 * file equal to it.
	 */
	private static String current;

	/**
	 * Last chosen or stored file path; Save and load read it when no dialog is shown, and an empty
	 * string means none.
	 */
	private static String path;

	/**
	 * True while there are unsaved edits; Save, New, Open and window closing all check it.
	 */
	private static boolean change = false;

	/**
	 * Extended frame state read from preferences and applied once the window opens.
	 */
	private static int maximize = 0;

	/**
	 * Index of the newest memento; chain sets it to the last index and undo counts it down.
	 */
	private static int pointer = 0;

	class View extends JViewport {
		private boolean paint = true;

		public void setPaint(boolean paint) {
			this.paint = paint;
		}

		public void paint(Graphics g) {
			super.paint(g);
		}
	}

	public Logic() {	
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		
		// Must be set before the preference lookup below, which asks it for its class.
		logic = this;

		objects = new TreeMap();
		chain = new Vector();

		frame = new JFrame("Logic");
		frame.setIconImage(getIcon("/sprout.gif").getImage());

		chooser = new JFileChooser();
		importer = new JFileChooser();

		Preferences preferences = Preferences.userNodeForPackage(logic
				.getClass());
		maximize = preferences.getInt("maximize", Frame.NORMAL);
		// Closing is left to the listener, so unsaved work can trigger the save prompt.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JMenuBar menu = new JMenuBar();
		scroll = new JScrollPane();

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The three-argument dialog has its close flag set, so Yes or No ends by closing
				// the application.
				if (change) {
					new Warning("Hold On ...", "Do you want to save?", true);
				} else {
					close();
				}
			}

			public void windowOpened(WindowEvent e) {
				frame.setExtendedState(maximize);
			}
		});
		// Builds the menus and assigns the static Save item, which setChange and resetChange
		// enable and disable.
		buildMenu(menu);

		// The board and its glass pane refer to each other, so both are created before either is
		// used.
		board = new Board(); 
		front = new Front(frame, scroll, board, this);
		board.setFront(front);
		frame.setGlassPane(front);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Color.white);
		panel.add(board);
		// The custom viewport is installed before the panel is added, so the panel ends up inside
		// it.
		scroll.setViewport(new View());
		scroll.getViewport().add(panel);
		frame.setJMenuBar(menu);

		// x, y, width, height
		frame.setLocation(
				preferences.getInt("x", 100),
				preferences.getInt("y", 100));
		frame.setSize(
				preferences.getInt("width", 400),
				preferences.getInt("height", 300));
		frame.getContentPane().add(scroll);
		frame.validate();
		frame.setVisible(true);
		
		// Reopens the last saved document; New stores an empty path, so nothing is reopened after
		// it.
		path = preferences.get("path", null);
		if(path != null && path.length() > 0) {
			load(new File(path));
		}
	}

	/**
	 * Records a memento and flags the change; the glyph may be null, as for an image import.
	 */
	public static void setChange(Glyph glyph, int type) {
		chain(glyph, null, type);
		setChange();
	}
	
	public static void setChange(Glyph glyph, Container parent, int type) {
		chain(glyph, parent, type);
		setChange();
	}
	
	/**
	 * For ATTACH and MOVE the glyph's origin is stored too, so undo can put the glyph back there.
	 */
	private static void chain(Glyph glyph, Container parent, int type) {
		Memory memory = new Memory(type, glyph);
		switch(type) {
		// Some operations needs extra magic attached to them.
		case ATTACH: 
			memory.setOrigin(glyph.getOrigin());// Stash away the location too.
			break;
		case MOVE:
			memory.setOrigin(glyph.getOrigin());
			break;
		}
		// Add the memento to the end of the chain.
		chain.addElement(memory); 
		pointer = chain.size() - 1;
	}

	/**
	 * Takes the newest memento, restores the location for ATTACH and MOVE, and removes it. Other
	 * kinds are removed without touching the glyph. Since pointer was the last index, after the
	 * removal it is again the last index: with three mementos, pointer 2 drops to 1 and two
	 * remain.
	 */
	private static void undo() {
		// Nothing left to undo.
		if (chain.isEmpty()) {
			return;
		}
		Memory memory = (Memory) chain.elementAt(pointer--);
		Glyph glyph = memory.getGlyph();
		switch(memory.getType()) {
		// Some operations needs extra magic attached to them.
		case ATTACH:
			glyph.setLocation(memory.getOrigin());
			break;
		case MOVE:
			glyph.setLocation(memory.getOrigin());
			glyph.refresh(memory.getOrigin(), glyph.getLocation());
			break;
		}
		// Remove the memento from the chain.
		chain.removeElement(memory); 
	}
	
	/**
	 * A change is flagged only while a file is current, opened or saved, so Save stays disabled
	 * for a new, never-saved document.
	 */
	private static void setChange() {
		if (current != null && !change) {
			change = true;
			save.setEnabled(change);
		}
	}

	/**
	 * Called after a load, a save and a reset, so Save is disabled until the next edit.
	 */
	public static void resetChange() {
		change = false;
		save.setEnabled(change);
	}
	
	public static int getMaximize() {
		return maximize;
	}

	public static Board getBoard() {
		return board;
	}

	/**
	 * Applet entry point: a bold Launch button shows the frame that the constructor already built.
	 */
	public void init() {
		JButton launch = new JButton("Launch");
		Font font = launch.getFont();
		launch.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
		launch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(true);
			}
		});
		getContentPane().add(launch);
	}

	public void buildMenu(JMenuBar menu) {
		JMenu file = new JMenu("File");
		JMenuItem ny = new JMenuItem("New");
		ny.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				InputEvent.CTRL_MASK));
		JMenuItem open = new JMenuItem("Open...");
		open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				InputEvent.CTRL_MASK));
		save = new JMenuItem("Save");
		save.setEnabled(false);
		save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.CTRL_MASK));
		JMenuItem saveas = new JMenuItem("Save As...");
		file.add(ny);
		file.add(open);
		file.add(save);
		file.add(saveas);
		file.add(new JPopupMenu.Separator());
		JMenu inport = new JMenu("Import");
		JMenuItem image = new JMenuItem("Image...");
		image.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
				InputEvent.CTRL_MASK));
		image.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (importer.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					File file = importer.getSelectedFile();
					// The extension check is case sensitive, so a name such as photo.PNG is
					// refused.
					if (file.getName().endsWith(".png")
							|| file.getName().endsWith(".gif")
							|| file.getName().endsWith(".jpg")
							|| file.getName().endsWith(".jpeg")) {
						// The modal tile-cutting dialog handles the rest of the import.
						new Sequencer(file);
					} else {
						new Warning("Oooops!", "File <" + file.getName()
								+ "> is not a compatible image!");
					}
				}
			}
		});
		inport.add(image);
		file.add(inport);
		JMenu export = new JMenu("Export");
		JMenuItem binary = new JMenuItem("Binary...");
		binary.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
				InputEvent.CTRL_MASK));
		binary.setEnabled(false);
		binary.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// TODO Build a binary file of current logic.
			}
		});
		export.add(binary);
		file.add(export);
		menu.add(file);
		ny.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Asks first when there are unsaved edits; this dialog's flags make it reset the
				// board afterwards instead of closing.
				if (change) {
					new Warning("Hold On ...", "Do you want to save?", true,
							false, true, false);
				} else {
					reset(null);
				}
			}
		});
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (change) {
					// Same prompt, but its flags open a file afterwards.
					new Warning("Hold On ...", "Do you want to save?", true,
							false, false, true);
				} else {
					open(true);
				}
			}
		});
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (change) {
					// Writes to the remembered path without a dialog; with no path, save receives
					// null and does nothing.
					save(currentFile(false, false));
				}
			}
		});
		saveas.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Save As always shows the save dialog.
				open(false);
			}
		});

		JMenu create = new JMenu("Create");
		JMenuItem entity = new JMenuItem("Entity");
		entity.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
				InputEvent.CTRL_MASK));
		JMenuItem attribute = new JMenuItem("Attribute");
		attribute.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
				InputEvent.CTRL_MASK));
		entity.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addEntity();
			}
		});
		attribute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addAttribute();
			}
		});
		create.add(entity);
		create.add(attribute);
		menu.add(create);

		JMenu edit = new JMenu("Edit");
		JMenuItem undo = new JMenuItem("Undo");
		undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				InputEvent.CTRL_MASK));
		JMenuItem redo = new JMenuItem("Redo");
		redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				InputEvent.CTRL_MASK));
		redo.setEnabled(false);
		undo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});
		redo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// TODO Redo option in Logic.
			}
		});
		edit.add(undo);
		edit.add(redo);
		menu.add(edit);

		JMenu help = new JMenu("Help");
		JMenuItem about = new JMenuItem("About...");
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Warning(getIcon("/32x32.png"), "About ...",
						"<html><b>Logic 1.2</b><br>XML Editor</html>");
			}
		});
		help.add(about);
		menu.add(help);
	}

	/**
	 * The whole resource is read into memory and handed to the toolkit; null is returned when the
	 * resource is empty. The stream is closed in either case.
	 */
	public ImageIcon getIcon(String name) {
		ImageIcon icon = null;
		try (BufferedInputStream in = new BufferedInputStream(getClass()
					.getResourceAsStream(name))) {
			byte data[] = in.readAllBytes();
			if (data.length > 0) {
				icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
						data));
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return icon;
	}

	/**
	 * The new entity is created and registered, then added to the board and centered on it.
	 */
	public void addEntity() {
		Entity entity = createEntity();
		board.add(entity);
		entity.center();
	}
	
	/**
	 * The label is set after the attribute has been added and centered.
	 */
	public void addAttribute() {
		Attribute attribute = createAttribute();
		board.add(attribute);
		attribute.center();
		attribute.setLabel();
	}

	/**
	 * Removing the highest id frees it for reuse: with keys 0, 1 and 2, removing 2 makes the next
	 * id 2 again.
	 */
	public static void remove(Glyph glyph) {
		objects.remove(new Integer(glyph.getId()));
	}
	
	/**
	 * One past the highest registered id, so a new glyph never takes the key of a registered one;
	 * with keys 0, 1 and 3 registered, the next id is 4.
	 */
	private static int nextId() {
		return objects.isEmpty() ? 0 : ((Integer) objects.lastKey()).intValue() + 1;
	}

	/**
	 * A new glyph gets the next id and is stored under it.
	 */
	protected static Entity createEntity() {
		Entity entity = new Entity(nextId(), "entity");
		objects.put(new Integer(entity.getId()), entity);
		setChange(entity, Logic.CREATE);
		return entity;
	}
	
	protected static Attribute createAttribute() {
		// A plain attribute is a TEXT attribute.
		return createAttribute(Attribute.TEXT);
	}

	protected static Attribute createAttribute(int type) {
		Attribute attribute = new Attribute(nextId(), "attribute", type);
		objects.put(new Integer(attribute.getId()), attribute);
		setChange(attribute, Logic.CREATE);
		return attribute;
	}

	/**
	 * A null file starts a new document: path, stored path, title, current file and board are all
	 * cleared. A real file only updates the title. Both clear the changed flag.
	 */
	private static void reset(File file) {
		if(file == null) {
			path = "";
			// Storing the empty path keeps the constructor from reopening the last file on the
			// next start.
			Preferences.userNodeForPackage(logic.getClass()).put("path", path);
			frame.setTitle("Logic");
			current = null;
			clear();
		} else {
			frame.setTitle("Logic <" + file.getName() + ">");
		}
		resetChange();
	}
	
	/**
	 * The file that is parsed is the one named by path, which getFile or the constructor sets
	 * before this call; the argument only preselects it in the chooser. The parse and a refresh of
	 * every registered glyph both run inside the worker's construct.
	 */
	protected void load(File file) {
		if (file != null)
			chooser.setSelectedFile(file);
		SwingWorker worker = new SwingWorker() {
			Iterator i;

			public Object construct() {
				load();
				for (i = objects.values().iterator(); i.hasNext();) {
					Glyph glyph = (Glyph) i.next();
					glyph.refresh();
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Empties the board, then the registry, so the next id starts at 0 again; the undo chain is
	 * left as it is.
	 */
	private static void clear() {
		board.removeAll();
		board.refresh(board);
		board.flush();
		objects.clear();
	}

	/**
	 * Returns early for no file, a directory, or the file that is already current.
	 */
	protected void load() {
		File file = currentFile(true, false);
		if (file == null) {
			return;
		}
		if (file.isDirectory()) {
			return;
		}
		if (file.getAbsolutePath().equals(current)) {
			return;
		}
		// The board is cleared before parsing. A file that fails to parse is then no longer current,
		// so what was read of it is never saved over it.
		current = file.getAbsolutePath();
		clear();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Disabling external entities keeps the parser from reading other files that the
			// document refers to.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, new Handler(board));
			// Creating glyphs during the parse flagged changes, because current was already set;
			// the reset clears that flag and shows the name in the title.
			reset(file);
		} catch (FileNotFoundException fnfe) {
			new Warning("Huzza?!", "File <" + file.getName() + "> not found!");
		} catch (Exception e) {
			current = null;
			resetChange();
			if (e.getMessage() != null) {
				new Warning("Ouch!", e.getMessage());				
			}
			e.printStackTrace();
		}
	}

	/**
	 * Parses the saved format in three states: the logic root, an element block of nested glyph
	 * tags, and a relation block of element tags that hold link tags. The pointer is the container
	 * that new glyphs go into during the element block, and the link source during the relation
	 * block.
	 */
	class Handler extends DefaultHandler {

		public final int ROOT = 0;

		public final int LOGIC = 1;

		public final int ELEMENT = 2;

		public final int RELATION = 3;

		private int state = ROOT;

		/**
		 * Glyph count declared by the element block; above 100, a progress dialog is shown.
		 */
		private int size = 0;

		private String x;

		private String y;

		private Board board;

		private Warning warning;

		private Container pointer;

		private JProgressBar progress;

		/**
		 * Text of the attribute being read, holding its value in Base64.
		 */
		private StringBuffer buffer;

		/**
		 * The node attribute of each open tag inside an element block, null for a tag without one.
		 */
		private Vector tags = new Vector();

		public Handler(Board board) {
			this.board = board;
			pointer = board;
		}

		public void startDocument() throws SAXException {
		}

		/**
		 * Lays out the filled board once at the end and closes the progress dialog if one was
		 * opened.
		 */
		public void endDocument() throws SAXException {
			board.validate();
			scroll.validate();
			board.flush();
			if (warning != null) {
				warning.dispose();
			}
		}

		public void startElement(String uri, String local, String name,
				Attributes atts) throws SAXException {
			if (state == ROOT && name.equals("logic")) {
				state = LOGIC;
			} else if (state == LOGIC && name.equals("element")) {
				state = ELEMENT;
				// A missing or non-numeric size throws a NumberFormatException, which load reports
				// as a failed parse.
				size = Integer.parseInt(atts.getValue("size"));
				// For example, size 250 gives a 0 to 250 bar inside a non-modal dialog, so the
				// parse goes on while it is shown.
				if (size > 100) {
					progress = new JProgressBar(0, size);
					warning = new Warning(progress, getIcon("/32x32.png"),
							"Loading ...");
				}
			} else if (state == LOGIC && name.equals("relation")) {
				state = RELATION;
			} else if (state == ELEMENT) {
				try {
					// Soft pause so the event dispatch thread can catch up.
					Thread.sleep(1);
				} catch (InterruptedException ie) {
				}
				// Every tag in the element block records its node value, even a null one, so
				// endElement can pair each closing tag with its opening tag.
				String node = atts.getValue("node");
				tags.addElement(node);
				if (node != null) {
					if (size > 100)
						progress.setValue(progress.getValue() + 1);
					int id = Integer.parseInt(atts.getValue("id"));
					int type = Integer.parseInt(atts.getValue("type"));
					x = atts.getValue("x");
					y = atts.getValue("y");
					Glyph glyph;
					// Node 1 makes an entity; any other node value makes an attribute, and the tag
					// name becomes the glyph's name.
					if (node.equals("1")) {
						// Boolean.valueOf yields true only for the text true, ignoring case; a
						// missing attribute gives false.
						boolean open = Boolean.valueOf(atts.getValue("open"))
								.booleanValue();
						Entity entity = createEntity();
						entity.setId(id);
						entity.setType(type);
						entity.setName(name);
						entity.setOpen(open);
						entity.validate();
						glyph = entity;
					} else {
						Attribute attribute = createAttribute();
						attribute.setId(id);
						attribute.setType(type);
						attribute.setName(name);
						String comment = atts.getValue("comment");
						if(comment != null) {
							// Each '$' in the stored comment becomes a line break.
							attribute.setComment(comment.replace('$', '\n'));
						}
						buffer = new StringBuffer();
						glyph = attribute;
					}
					// The glyph is also registered under its id from the file, so the link tags
					// below can find it.
					objects.put(new Integer(id), glyph);
					// The glyph goes into the current container and then becomes the container for
					// the tags nested in it.
					pointer.add(glyph);
					// A glyph keeps its default location unless both coordinates are given.
					if (x != null && y != null) {
						glyph.setLocation(new Point(Integer.parseInt(x),
								Integer.parseInt(y)));
					}
					pointer = glyph;
				}
			} else if (state == RELATION) {
				int id = Integer.parseInt(atts.getValue("id"));
				// In the relation block, an element tag selects the source glyph by id, and each
				// link tag inside it adds the glyph with that id as a child of the source.
				if (name.equals("element")) {
					pointer = (Glyph) objects.get(new Integer(id));
				} else if (name.equals("link")) {
					Glyph glyph = (Glyph) objects.get(new Integer(id));
					((Glyph) pointer).addChild(glyph, false);
				}
			}
		}

		public void endElement(String uri, String local, String name)
				throws SAXException {
			// A tag without node made no glyph, so closing it walks nothing.
			if (state == ELEMENT && !tags.isEmpty() && tags.remove(tags.size() - 1) == null) {
				return;
			}
			// Section tags close only in their own state, so a glyph may be named logic or relation.
			if (state == LOGIC && name.equals("logic")) {
				state = ROOT;
			} else if (pointer == board && name.equals("element")) {
				state = LOGIC;
			} else if (state == RELATION && name.equals("relation")) {
				state = LOGIC;
			}
			// Only closing tags inside the element block walk the pointer back up, so the last link
			// source of the relations is not closed again.
			if (state == ELEMENT) {
				if (pointer instanceof Glyph) {
					// An entity is validated after all its children are in place; an attribute
					// takes its value from the collected Base64 text.
					if (pointer instanceof Entity) {
						((Entity) pointer).validate();
					}
					if (pointer instanceof Attribute) {
						((Attribute) pointer).setBase64Value(buffer.toString());
						((Attribute) pointer).setLabel();
					}
					// Steps back up to the container that held the glyph whose tag just closed.
					pointer = ((Glyph) pointer).getTransientParent();
				} else {
					pointer = pointer.getParent();
				}
			}
		}

		public void characters(char[] xml, int start, int length)
				throws SAXException {
			// Text is collected only while an attribute is open, so whitespace between entity tags
			// is ignored.
			if (pointer instanceof Attribute) {
				buffer.append(xml, start, length);
			}
		}
	}

	/**
	 * Writes the element block, then the relation block, each starting from the board's top-level
	 * components. Each board component must be a Glyph, or the cast fails and the failure is
	 * reported as a warning.
	 */
	protected void save(File file) {
		if (file == null) {
			return;
		}
		PrintStream out = null;
		int j = 0;
		try {
			out = new PrintStream(new FileOutputStream(file), false, "UTF-8");
			Component components[] = board.getComponents();
			out.println("<logic>");
			out.println("  <element size=\"" + (objects.size() - 1) + "\">");
			for (int i = 0; i < components.length; i++) {
				Glyph glyph = (Glyph) components[i];
				j++;
				// The running count is passed to each glyph's write and taken back from it, so it
				// continues across the nested glyphs.
				j = glyph.write(out, 2, j);
			}
			out.println("  </element>");
			out.println("  <relation>");
			for (int i = 0; i < components.length; i++) {
				Glyph glyph = (Glyph) components[i];
				glyph.writeRelations(out, 2);
			}
			out.println("  </relation>");
			out.println("</logic>");
			// A target named like an image is not remembered as the path, though it still becomes
			// current.
			if(!file.getName().endsWith(".png") 
					&& !file.getName().endsWith(".gif") 
					&& !file.getName().endsWith(".jpg") 
					&& !file.getName().endsWith(".jpeg")) {
				Preferences.userNodeForPackage(logic.getClass()).put("path", file.getAbsolutePath());
				path = file.getAbsolutePath();
			}
			// Marks the document as saved under the file and shows its name in the title.
			current = file.getAbsolutePath();
			reset(file);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				new Warning("Ouch!", e.getMessage());				
			}
			e.printStackTrace();
		} finally {
			// The stream is closed on success and on failure.
			if (out != null)
				out.close();
		}
	}

	/**
	 * Building the Logic instance shows the frame; main does no other work.
	 */
	public static void main(String args[]) {
		new Logic();
	}

	/**
	 * Modal dialog that previews an image and cuts it into tiles sized by two spinners (1 to 256,
	 * default 16). Import turns each tile into an Image attribute on the board.
	 */
	class Sequencer extends JDialog implements ActionListener, ChangeListener {

		private BufferedImage image;
		
		private BufferedImage[] sequence;
		
		private JLabel label;
		private JSpinner width;
		private JSpinner height;
		
		// Start at the spinners' initial values.
		private int x = 16;
		private int y = 16;
		
		public Sequencer(File file) {
			super(frame, "Import", true);
			try {
				image = ImageIO.read(file);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			// A file that no reader can decode gives no image to cut.
			if (image == null) {
				new Warning("Oooops!", "File <" + file.getName() + "> is not a compatible image!");
				return;
			}
			getContentPane().setLayout(new GridBagLayout());
			setResizable(false);
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(25, 25, 25, 25);
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			Glyph.setLayout(c, 1, 1);
			label = new JLabel();
			label.setVerticalTextPosition(SwingConstants.TOP);
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			label.setIconTextGap(0);
			label.setIcon(new ImageIcon(image));
			add(label, c);
			c.insets = new Insets(0, 5, 5, 5);
			c.gridwidth = 1;
			width = new JSpinner(new SpinnerNumberModel(16, 1, 256, 1));
			width.addChangeListener(this);
			Glyph.setLayout(c, 1, 2);
			add(width, c);
			height = new JSpinner(new SpinnerNumberModel(16, 1, 256, 1));
			height.addChangeListener(this);
			c.insets = new Insets(0, 5, 5, 5);
			c.gridwidth = GridBagConstraints.REMAINDER;
			Glyph.setLayout(c, 2, 2);
			add(height, c);
			JButton inport = new JButton("Import");
			inport.addActionListener(this);
			c.insets = new Insets(0, 5, 5, 5);
			Glyph.setLayout(c, 1, 3);
			add(inport, c);
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(this);
			Glyph.setLayout(c, 1, 4);
			add(cancel, c);
			validate();
			pack();
			setLocation(Glyph.calculateCenter(this, board, false));
			setVisible(true);
		}

		/**
		 * Cuts the image with the given tile size and returns the number of tiles.
		 */
		public int getLength(int width, int height) {
			parse(width, height);
			return sequence.length;
		}
		
		/**
		 * Get the PNG bytes of one image in the sequence.
		 * 
		 * @param i
		 *            the index in the sequence.
		 * @return the image sector bytes.
		 * @throws IOException
		 *             if encoding fails.
		 */
		public byte[] getData(int i) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(sequence[i],"png", out);
			return out.toByteArray();
		}
		
		/**
		 * Integer division drops partial tiles at the right and bottom edges: a 100 by 40 image
		 * with 16 by 16 tiles gives 6 columns and 2 rows, so 12 tiles, and tile 7 starts at x 16,
		 * y 16. A tile larger than the image gives none.
		 */
		private void parse(int width, int height) {
			int row = image.getHeight(null)/height;
			int col = image.getWidth(null)/width;
			sequence = new BufferedImage[row*col];
			for(int i = 0; i < sequence.length; i++) {
				sequence[i] = image.getSubimage(i%col*width, 
												i/col*height, 
												width, 
												height);
			}
		}

		/**
		 * Sets the grid-bag constraints on the component, then adds it to the content pane.
		 */
		public Component add(Component com, GridBagConstraints con) {
			((GridBagLayout) getContentPane().getLayout())
					.setConstraints(com, con);
			return getContentPane().add(com);
		}

		// ChangeEventListener
		public void stateChanged(ChangeEvent e) {
			Graphics g = label.getGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, label.getWidth(), label.getHeight());
			g.setColor(Color.GREEN);
			if (e.getSource() == width) {
				x = ((Integer) width.getValue()).intValue();
			}
			if (e.getSource() == height) {
				y = ((Integer) height.getValue()).intValue();
			}
			label.getIcon().paintIcon(label, g, 0, 0);
			for (int i = 0; i < label.getWidth() / x; i++) {
				g.drawRect(x * i, 0, x, y);
			}
		}

		// ActionListener
		public void actionPerformed(ActionEvent e) {
			// The dialog closes for both buttons; only Import goes on to add tiles.
			dispose();
			if (e.getActionCommand().equals("Import")) {
				// One IMPORT memento without a glyph is recorded for the whole batch; undo removes
				// it without touching any glyph.
				Logic.setChange(null, Logic.IMPORT);
				int width = ((Integer) this.width.getValue()).intValue();
				int height = ((Integer) this.height.getValue()).intValue();
				int length = getLength(width, height);
				try {
					for(int i = 0; i < length; i++) {
						// Each tile becomes an Image attribute holding that tile's PNG bytes.
						Attribute attribute = Logic.createAttribute(Attribute.IMAGE);
						attribute.setValue(getData(i));
						attribute.setLabel();
						board.add(attribute);
						attribute.center();
						// Adding again at index 0 moves the tile, already a child, to the front of
						// the board's stacking order.
						board.add(attribute, 0);
					}
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows a modal message with a single Ok button.
	 */
	public void warn(String title, String body) {
		new Warning(title, body);
	}
	
	/**
	 * Message, choice and progress dialog. After Yes, a pending change is saved first, and a save
	 * that fails stops there; after Yes or No, the close, reset and open flags choose the follow-up
	 * action. Cancel only closes the dialog.
	 */
	class Warning extends JDialog implements ActionListener {

		private boolean close;
		private boolean reset;
		private boolean open;
		
		/**
		 * Modal message with an Ok button and no follow-up action.
		 */
		public Warning(String title, String text) {
			this(null, null, title, text, false, true, false, false, false);
		}
		
		/**
		 * Yes/No/Cancel prompt whose follow-up closes the application.
		 */
		public Warning(String title, String text, boolean choice) {
			this(null, null, title, text, choice, true, true, false, false);
		}
		
		public Warning(String title, String text, boolean choice, boolean close, boolean reset, boolean open) {
			this(null, null, title, text, choice, true, close, reset, open);
		}
		
		public Warning(ImageIcon icon, String title, String text) {
			this(null, icon, title, text, false, true, false, false, false);
		}
		
		/**
		 * Non-modal, with no text and no buttons; only dispose closes it.
		 */
		public Warning(JProgressBar progress, String title) {
			this(progress, null, title, null, false, false, false, false, false);
		}
		
		public Warning(JProgressBar progress, ImageIcon icon, String title) {
			this(progress, icon, title, "<html><b>Logic 1.2</b><br>XML Editor</html>",
					false, false, false, false, false);
		}
		
		/**
		 * A modal dialog's setVisible at the end blocks until it is disposed, so the modal
		 * constructors return only after a button press; the progress dialogs are non-modal and
		 * return at once.
		 */
		public Warning(JProgressBar progress, ImageIcon icon, String title, String text, 
				boolean choice, boolean modal, boolean close, boolean reset, boolean open) {  
			super(frame, title, modal);
			
			this.close = close;
			this.reset = reset;
			this.open = open;
			
			getContentPane().setLayout(new GridBagLayout());
			setResizable(false);
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(25, 25, 25, 25);
			c.weightx = 1.0f;
			c.weighty = 1.0f;
			Glyph.setLayout(c, 1, 1);
			if(text != null) {
				JLabel label = new JLabel(text);
				add(label, c);
				if(icon != null) {
					label.setVerticalTextPosition(SwingConstants.TOP);
					label.setHorizontalTextPosition(SwingConstants.RIGHT);
					label.setIconTextGap(20);
					label.setIcon(icon);
					// With a progress bar, the bar goes on the second row, below the text.
					if(progress != null) {
						Glyph.setLayout(c, 1, 2);
						c.insets = new Insets(0, 5, 5, 5);
					}
				}
			}
			// A progress bar takes the place of the buttons.
			if(progress != null) {
				add(progress, c);
			} else {
				c.insets = new Insets(0, 5, 5, 5);
				c.gridwidth = 1;
				// Yes and No share the second row; Cancel fills the third.
				if (choice) {
					JButton yes = new JButton("Yes");
					yes.addActionListener(this);
					Glyph.setLayout(c, 1, 2);
					add(yes, c);
					JButton no = new JButton("No");
					no.addActionListener(this);
					c.insets = new Insets(0, 0, 5, 5);
					Glyph.setLayout(c, 2, 2);
					add(no, c);
					JButton cancel = new JButton("Cancel");
					cancel.addActionListener(this);
					c.insets = new Insets(0, 5, 5, 5);
					c.gridwidth = GridBagConstraints.REMAINDER;
					Glyph.setLayout(c, 1, 3);
					add(cancel, c);
				} else {
					JButton ok = new JButton("Ok");
					ok.addActionListener(this);
					Glyph.setLayout(c, 1, 2);
					add(ok, c);
				}
			}
			validate();
			pack();
			setLocation(Glyph.calculateCenter(this, board, false));
			setVisible(true);
		}
		
		public Component add(Component com, GridBagConstraints con) {
			((GridBagLayout) getContentPane().getLayout()).setConstraints(com, con);
			return getContentPane().add(com);
		}
		
		public void actionPerformed(ActionEvent e) {
			dispose();
			// The action command is the button's text, so Cancel matches neither branch. The
			// follow-ups run in the order close, reset, open, and close can exit before the
			// others.
			if (e.getActionCommand().equals("Yes")) {
				if (change) {
					save(currentFile(false, false));
					// A failed save leaves the change flagged, and the work stays.
					if (change) {
						return;
					}
				}
				if(close) {
					close();
				}
				if(reset) {
					reset(null);
				}
				if(open) {
					open(true);
				}
			} else if (e.getActionCommand().equals("No")) {
				if(close) {
					close();
				}
				if(reset) {
					reset(null);
				}
				if(open) {
					open(true);
				}
			}
		}
	}
	
	/**
	 * Shows the open or save dialog. An approved choice becomes the path, but it is not stored in
	 * the preferences; cancelling returns null and leaves the path unchanged.
	 */
	private File getFile(boolean load) {
		int option = 0;
		if (load) {
			option = chooser.showOpenDialog(frame);
		} else {
			option = chooser.showSaveDialog(frame);
		}
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			path = file.getAbsolutePath();
			return file;
		}
		return null;
	}

	/**
	 * With open set, asks the user; otherwise returns the remembered path, or null when there is
	 * none or it is empty.
	 */
	private File currentFile(boolean load, boolean open) {
		if (open) {
			return getFile(load);
		} else if (path != null && path.length() > 0) {
			return new File(path);
		}
		return null;
	}

	/**
	 * True opens a file through the open dialog and loads it; false saves through the Save As
	 * dialog.
	 */
	public void open(boolean load) {
		if (load) {
			load(currentFile(true, true));
		} else {
			save(currentFile(false, true));
		}
	}
	
	private void close() {
		try {
			Preferences preferences = Preferences.userNodeForPackage(logic
					.getClass());
			preferences.putInt("maximize", frame.getExtendedState());
			// Size and position are stored only when the window is not maximized, so the next
			// start gets a normal-size window back.
			if (frame.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
				Point location = frame.getLocation();
				Dimension size = frame.getSize();
				preferences.putInt("x", location.x);
				preferences.putInt("y", location.y);
				preferences.putInt("width", size.width);
				preferences.putInt("height", size.height);
			}
			System.exit(0);
		} catch (AccessControlException ace) {
			frame.setVisible(false);
			frame.dispose();
		}
	}
}
