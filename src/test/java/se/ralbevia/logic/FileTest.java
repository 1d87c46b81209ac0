/*
 * Tests drive the File, Import and Help menus through the Ui helpers, then compare files on disk,
 * the window title, the path preference and the board's glyphs. Saving and opening go through the
 * file choosers titled Save and Open in a temporary folder, and a title of Logic <name> shows that
 * the job has finished. Texts written out in full fix the XML format: tag names are glyph names,
 * node 1 marks an entity with an open flag, node 0 an attribute whose value is the text, and a
 * relation section lists links by id.
 */
package se.ralbevia.logic;

import static java.awt.event.MouseEvent.BUTTON1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * The jobs of the File and Help menus, and the rules of the file format.
 */
public class FileTest extends Ui {

	/**
	 * The document must survive an open and a Save As byte for byte: escaped text and attribute
	 * values with non-ASCII letters, a closed entity, nested and board glyphs and two link lists.
	 * The empty last part ends the text in a newline, as the writer's output does. The cell inside
	 * the grid keeps its x and y, while the blob inside the team has none.
	 */
	static final String DOCUMENT = String.join("\n",
			"<logic>",
			"  <element size=\"6\">",
			"    <grid id=\"1\" node=\"1\" type=\"3\" open=\"true\" x=\"20\" y=\"30\">",
			"      <cell id=\"2\" node=\"0\" type=\"0\" x=\"0\" y=\"0\">fish &amp; chips &lt;2&gt; ]]&gt; på ön</cell>",
			"      <row id=\"3\" node=\"1\" type=\"0\" open=\"true\" x=\"0\" y=\"0\">",
			"      </row>",
			"    </grid>",
			"    <team id=\"4\" node=\"1\" type=\"1\" open=\"false\" x=\"200\" y=\"40\">",
			"      <blob id=\"5\" node=\"0\" type=\"6\" comment=\"one$&quot;två&quot; &amp; &lt;3&gt; Åsa\">AAEC</blob>",
			"    </team>",
			"    <note id=\"6\" node=\"0\" type=\"2\" x=\"60\" y=\"150\">7</note>",
			"  </element>",
			"  <relation>",
			"    <element id=\"1\">",
			"      <link id=\"6\"/>",
			"      <link id=\"4\"/>",
			"    </element>",
			"    <element id=\"5\">",
			"      <link id=\"2\"/>",
			"    </element>",
			"  </relation>",
			"</logic>", "");

	@Test
	public void savesAsTheXmlFormatAndStoresThePath() throws Exception {
		Attribute attribute = attribute();
		Entity entity = entity();
		// Once nested in the entity, the attribute is written inside it and without x or y.
		drag(at(attribute.label), at(entity.label), BUTTON1);
		File file = saveAs("a.xml");
		// The expected entity coordinates come from the glyph itself, because creation places it
		// at the view centre.
		assertEquals(String.join("\n", "<logic>", "  <element size=\"1\">",
				"    <entity id=\"1\" node=\"1\" type=\"0\" open=\"true\" x=\"" + entity.getX() + "\" y=\""
						+ entity.getY() + "\">",
				"      <attribute id=\"2\" node=\"0\" type=\"0\"></attribute>", "    </entity>", "  </element>",
				"  <relation>", "  </relation>", "</logic>", ""), read(file));
		// The absolute path goes into the path preference, and the next start reopens that file.
		assertEquals(file.getAbsolutePath(), prefs.get("path", null));
	}

	@Test
	public void savesLaterChangesToTheSameFileAfterSaveAs() throws Exception {
		Entity entity = entity();
		File file = saveAs("b.xml");
		// Save is off right after a save, turns on with a change and is off again once saved.
		assertFalse(item("File", "Save").isEnabled());
		move(entity.label, 50, 30);
		assertTrue(item("File", "Save").isEnabled());
		menu("File", "Save");
		// The file holds the coordinates from after the move.
		assertTrue(read(file).contains("x=\"" + entity.getX() + "\" y=\"" + entity.getY() + "\""));
		assertFalse(item("File", "Save").isEnabled());
	}

	@Test
	public void opensValuesNestingAndLinksAsWritten() throws Exception {
		open(write("links.xml", String.join("\n", "<logic>", "  <element size=\"3\">",
				"    <name id=\"1\" node=\"0\" type=\"0\" x=\"10\" y=\"10\">alice</name>",
				"    <other id=\"2\" node=\"0\" type=\"0\" x=\"150\" y=\"100\">bob</other>",
				"    <team id=\"3\" node=\"1\" type=\"0\" open=\"false\" x=\"50\" y=\"150\">",
				"      <lead id=\"4\" node=\"0\" type=\"2\">7</lead>", "    </team>", "  </element>",
				"  <relation>", "    <element id=\"1\">", "      <link id=\"2\"/>", "    </element>",
				"  </relation>", "</logic>")));
		// Board children come in the file's order.
		Attribute name = (Attribute) board.getComponent(0);
		Attribute other = (Attribute) board.getComponent(1);
		Entity team = (Entity) board.getComponent(2);
		assertEquals("name alice", name.label.getText());
		assertEquals("other bob", other.label.getText());
		assertEquals(new Point(10, 10), name.getLocation());
		assertEquals(new Point(150, 100), other.getLocation());
		// The relation entry for id 1, with a link to id 2, makes other one of name's children.
		assertTrue(name.getChildren().contains(other));
		assertFalse(team.toggle.isOpen());
		Attribute lead = all(team, Attribute.class).get(0);
		// The team is written closed, so its nested attribute is not showing.
		assertFalse(lead.isShowing());
		assertEquals("lead 7", lead.label.getText());
		// A type of 2 reads as an integer attribute.
		assertEquals(Attribute.INTEGER, lead.getType());
	}

	@Test
	public void writesBackWhatItOpens() throws Exception {
		open(write("in.xml", DOCUMENT));
		File out = saveAs("out.xml");
		// Equality with the input shows that escapes, nesting, coordinates and link order all
		// write back unchanged.
		assertEquals(DOCUMENT, read(out));
	}

	@Test
	public void skipsTagsWithoutNodeAndReadsGlyphsNamedLikeSections() throws Exception {
		open(write("odd.xml", "<logic><meta/><element size=\"3\"><group>"
				+ "<relation id=\"1\" node=\"1\" type=\"0\" open=\"true\" x=\"10\" y=\"10\">"
				+ "<note>ignored</note><logic id=\"2\" node=\"0\" type=\"0\">x</logic></relation>"
				+ "</group><element id=\"3\" node=\"0\" type=\"0\" x=\"200\" y=\"10\">y</element></element>"
				+ "<relation><element id=\"2\"><link id=\"3\"/></element></relation></logic>"));
		// meta, group and note have no node attribute and are skipped, and the relation glyph
		// inside group lands on the board beside element.
		assertEquals(2, board.getComponentCount());
		Entity relation = (Entity) board.getComponent(0);
		Attribute element = (Attribute) board.getComponent(1);
		Attribute logic = all(relation, Attribute.class).get(0);
		assertEquals("relation", relation.getName());
		assertEquals("logic x", logic.label.getText());
		assertEquals("element y", element.label.getText());
		// The relation section still links by id, though the glyphs are named like sections.
		assertTrue(logic.getChildren().contains(element));
	}

	@Test
	public void showsProgressWhileOpeningALargeFile() throws Exception {
		StringBuilder xml = new StringBuilder("<logic><element size=\"150\">");
		for (int i = 1; i <= 150; i++) {
			xml.append("<a id=\"" + i + "\" node=\"0\" type=\"0\" x=\"" + i + "\" y=\"" + i + "\">v</a>");
		}
		// The one-element array lets the listener lambda store the component count.
		int[] shown = { -1 };
		AWTEventListener watcher = e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog
					&& ((Dialog) e.getSource()).getTitle().equals("Loading ...")) {
				// The count at the moment the Loading dialog opens shows how far the reading had
				// got.
				shown[0] = board.getComponentCount();
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(watcher, AWTEvent.WINDOW_EVENT_MASK);
		try {
			open(write("large.xml", xml + "</element></logic>"));
		} finally {
			// The listener is removed even if open fails, so later tests are not watched.
			Toolkit.getDefaultToolkit().removeAWTEventListener(watcher);
		}
		// The dialog opened while the worker thread was still reading, and is gone after.
		assertTrue(shown[0] >= 0 && shown[0] < 150);
		assertEquals(150, board.getComponentCount());
		for (Window w : Window.getWindows()) {
			assertFalse(w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().equals("Loading ..."));
		}
	}

	@Test
	public void warnsOfAMalformedOrMissingFile() throws Exception {
		menu("File", "Open...");
		// The text lacks its closing tags, so the parser fails before the end.
		choose("Open", write("bad.xml", "<logic><element size=\"1\"><a id=\"1\" node=\"0\" type=\"0\">v</a>"));
		JLabel message = all(dialog("Ouch!"), JLabel.class).get(0);
		assertTrue(message.getText().contains("must start and end within the same entity"));
		answer("Ouch!", "Ok");
		// What was read of it is not a change to save over it.
		assertFalse(item("File", "Save").isEnabled());
		menu("File", "Open...");
		// A file that does not exist gives its own warning, which names the file.
		choose("Open", new File(dir.getRoot(), "gone.xml"));
		assertEquals("File <gone.xml> not found!", all(dialog("Huzza?!"), JLabel.class).get(0).getText());
		answer("Huzza?!", "Ok");
	}

	@Test
	public void newAsksToSaveThenClearsTheBoardAndForgetsTheFile() throws Exception {
		Entity entity = entity();
		File file = saveAs("c.xml");
		move(entity.label, 50, 30);
		menu("File", "New");
		// Cancel leaves the board and its glyph as they were.
		answer("Hold On ...", "Cancel");
		assertSame(board, entity.getParent());
		// The board has to show something before New, or the blank check after it would prove
		// nothing.
		waitFor(() -> !blank());
		menu("File", "New");
		// Yes saves to the current file first, then clears the board.
		answer("Hold On ...", "Yes");
		waitFor(() -> blank());
		assertEquals(0, board.getComponentCount());
		assertTrue(read(file).contains("x=\"" + entity.getX() + "\""));
		assertEquals("Logic", frame.getTitle());
		// The path preference is emptied, so the next start opens no file.
		assertEquals("", prefs.get("path", null));
	}

	/** Whether the board shows nothing on the screen. */
	private boolean blank() {
		try {
			// The viewport is captured on screen and checked pixel by pixel against opaque white,
			// 0xffffffff in ARGB; any other pixel means something is drawn.
			Rectangle view = front.getScroll().getViewport().getBounds();
			view.setLocation(front.getScroll().getViewport().getLocationOnScreen());
			BufferedImage shot = new Robot().createScreenCapture(view);
			for (int x = 0; x < shot.getWidth(); x++) {
				for (int y = 0; y < shot.getHeight(); y++) {
					if (shot.getRGB(x, y) != 0xffffffff) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			// The Robot constructor throws a checked exception, so it is wrapped here, because
			// waitFor takes a BooleanSupplier, which cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void importsAnImageAsTilesAndRefusesOtherFiles() throws Exception {
		File image = new File(dir.getRoot(), "tiles.png");
		// A 40 by 20 image is written as PNG for the import to cut into tiles.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
		menu("File", "Import", "Image...");
		choose("Open", image);
		// The Import button starts the job, and the tiles become the board's only two components.
		answer("Import", "Import");
		waitFor(() -> board.getComponentCount() == 2);
		for (int i = 0; i < 2; i++) {
			Attribute tile = (Attribute) board.getComponent(i);
			assertEquals(Attribute.IMAGE, tile.getType());
			// Each tile's value holds image bytes that ImageIO reads back as 16 by 16.
			BufferedImage part = ImageIO.read(new ByteArrayInputStream(tile.getValue()));
			assertEquals(16, part.getWidth());
			assertEquals(16, part.getHeight());
		}
		menu("File", "Import", "Image...");
		// A text file is refused with a warning whether its name ends in .txt or in .png, and the
		// board keeps its two tiles.
		choose("Open", write("notes.txt", "text"));
		answer("Oooops!", "Ok");
		menu("File", "Import", "Image...");
		choose("Open", write("notes.png", "text"));
		answer("Oooops!", "Ok");
		assertEquals(2, board.getComponentCount());
	}

	@Test
	public void showsTheAboutDialog() throws Exception {
		menu("Help", "About...");
		JLabel label = all(dialog("About ..."), JLabel.class).get(0);
		assertEquals("<html><b>Logic 1.2</b><br>XML Editor</html>", label.getText());
		assertNotNull(label.getIcon());
		answer("About ...", "Ok");
	}
}
