/*
 * Each test drives the board through the Ui helpers, which send menu clicks, mouse events on the
 * Front overlay and dialog answers, then checks glyph parents, locations, labels, links and scroll
 * values. Glyphs come from the Create menu and appear at the view centre, so a test that needs two
 * glyphs apart drags one aside first. A right click opens a glyph's editor dialog, which stays
 * open until an answer closes it. A right drag links or copies, and a left drag moves, nests,
 * resizes or pans.
 */
package se.ralbevia.logic;

import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The jobs on the board: create, move, nest, collapse, edit, link, copy, Map, delete and pan.
 */
public class BoardTest extends Ui {

	@Test
	public void createsGlyphsAtTheCentreOfTheView() throws Exception {
		Entity entity = entity();
		Attribute attribute = attribute();
		// Both glyphs land directly on the board, as one component each.
		assertEquals(2, board.getComponentCount());
		// The centre comes from the viewport's size, which matches board coordinates while the
		// view is unscrolled; both glyphs cover it, so a new glyph lands where the user looks.
		Rectangle view = front.getScroll().getViewport().getBounds();
		Point centre = new Point(view.width / 2, view.height / 2);
		assertTrue(entity.getBounds().contains(centre));
		assertTrue(attribute.getBounds().contains(centre));
		assertEquals("entity", entity.label.getText());
		assertEquals("attribute", attribute.label.getText());
	}

	@Test
	public void movesAGlyphAndUndoPutsItBackPastPlainClicks() throws Exception {
		Entity entity = entity();
		// Both glyphs appear at the view centre, so the entity is moved 60 down first and the
		// drags that follow press the attribute alone.
		move(entity.label, 0, 60);
		Attribute attribute = attribute();
		Point origin = attribute.getLocation();
		move(attribute.label, -60, 40);
		// With the attribute made at origin, a drag of (-60, 40) leaves it at (origin.x - 60,
		// origin.y + 40).
		assertEquals(new Point(origin.x - 60, origin.y + 40), attribute.getLocation());
		// Neither a right-click on the moved entity, to open the editor and cancel, nor a plain
		// click is a move.
		click(at(entity.label), BUTTON3);
		answer("Entity", "Cancel");
		click(at(entity.label), BUTTON1);
		// Undo takes back the attribute's move, because neither the right click with its cancelled
		// editor nor the plain click left a step to undo.
		menu("Edit", "Undo");
		assertEquals(origin, attribute.getLocation());
		// Released off the board, a glyph stays on it, and the next drag moves what it presses.
		move(attribute.label, board.getWidth(), 0);
		assertSame(board, attribute.getParent());
		Point place = entity.getLocation();
		move(entity.label, 0, 30);
		assertEquals(new Point(place.x, place.y + 30), entity.getLocation());
	}

	@Test
	public void nestsAGlyphInAnEntityAndTakesItOut() throws Exception {
		Attribute attribute = attribute();
		Entity entity = entity();
		// A right click on a glyph that lies over an entity opens its editor and nests nothing.
		Rectangle over = attribute.getBounds().intersection(entity.getBounds());
		// The click falls on the centre of the overlap of the two glyphs.
		click(new Point(over.x + over.width / 2, over.y + over.height / 2), BUTTON3);
		answer("Attribute", "Cancel");
		assertSame(board, attribute.getParent());
		// A left drag released on the entity's label nests the attribute in it.
		drag(at(attribute.label), at(entity.label), BUTTON1);
		assertSame(entity, attribute.getTransientParent());
		// Dragged out by (100, 80), the attribute goes back to the board.
		move(attribute.label, 100, 80);
		assertSame(board, attribute.getParent());
	}

	@Test
	public void collapsesAndExpandsAnEntity() throws Exception {
		Attribute attribute = attribute();
		Entity entity = entity();
		drag(at(attribute.label), at(entity.label), BUTTON1);
		// The closed toggle hides the nested attribute, and opening it shows the attribute again.
		click(at(entity.toggle), BUTTON1);
		assertFalse(entity.toggle.isOpen());
		assertFalse(attribute.isShowing());
		click(at(entity.toggle), BUTTON1);
		assertTrue(entity.toggle.isOpen());
		assertTrue(attribute.isShowing());
	}

	@Test
	public void editsAnEntityAndKeepsTheDialogOnABadName() throws Exception {
		Entity entity = entity();
		click(at(entity.label), BUTTON3);
		Dialog editor = dialog("Entity");
		// The editor's first text field holds the name.
		JTextField name = all(editor, JTextField.class).get(0);
		edt(() -> name.setText("team1"));
		answer("Entity", "Apply");
		// The rejected name brings up a warning over the editor; after its Ok the editor is still
		// showing and the entity keeps its old name.
		answer("Ahem ...", "Ok");
		assertTrue(editor.isShowing());
		assertEquals("entity", entity.getName());
		edt(() -> {
			name.setText("team");
			// Name and type are set in one event-thread task, so a single Apply takes both.
			all(editor, JComboBox.class).get(0).setSelectedIndex(Entity.PACKET);
		});
		answer("Entity", "Apply");
		// The editor closes after a valid apply, and the glyph then shows the new name and type.
		waitFor(() -> !editor.isShowing());
		assertEquals("team", entity.label.getText());
		assertEquals(Entity.PACKET, entity.getType());
	}

	@Test
	public void editsAnAttributeAndKeepsTheDialogOnAnEmptyName() throws Exception {
		Attribute attribute = attribute();
		click(at(attribute.label), BUTTON3);
		Dialog editor = dialog("Attribute");
		List<JTextField> fields = all(editor, JTextField.class);
		edt(() -> fields.get(0).setText(""));
		answer("Attribute", "Apply");
		answer("Sorry !?", "Ok");
		assertTrue(editor.isShowing());
		edt(() -> {
			// Field 0 is the name and field 1 the value; the label reads name, space, value, as
			// "lead 7" shows.
			fields.get(0).setText("lead");
			fields.get(1).setText("7");
			all(editor, JComboBox.class).get(0).setSelectedIndex(Attribute.INTEGER);
			all(editor, JTextArea.class).get(0).setText("first\nsecond");
		});
		answer("Attribute", "Apply");
		waitFor(() -> !editor.isShowing());
		assertEquals("lead 7", attribute.label.getText());
		assertEquals(Attribute.INTEGER, attribute.getType());
		assertEquals("first\nsecond", attribute.getComment());
		// An attribute with no value becomes an Image; then its Base64 field is decoded.
		move(attribute.label, 0, 60);
		Attribute image = attribute();
		click(at(image.label), BUTTON3);
		JComboBox type = all(dialog("Attribute"), JComboBox.class).get(0);
		edt(() -> type.setSelectedIndex(Attribute.IMAGE));
		AbstractButton apply = button("Attribute", "Apply");
		// Apply is clicked through edt, which waits for the click to finish, so the new type can
		// be checked at once; answer would only post the click.
		edt(() -> apply.doClick(0));
		assertEquals(Attribute.IMAGE, image.getType());
		click(at(image.label), BUTTON3);
		// The second field carries the value as Base64 text, and getValue returns the decoded
		// bytes.
		JTextField value = all(dialog("Attribute"), JTextField.class).get(1);
		edt(() -> value.setText("AAEC"));
		answer("Attribute", "Apply");
		assertArrayEquals(new byte[] { 0, 1, 2 }, image.getValue());
	}

	@Test
	public void linksTwoGlyphsWithARoutedLineAndUnlinksThemWithCtrl() throws Exception {
		Attribute a = attribute();
		// a is put at (60, 40), so b, made at the centre, lies apart from it.
		drag(at(a.label), new Point(60, 40), BUTTON1);
		Attribute b = attribute();
		// A right drag from one glyph to another adds the target to the source's children and
		// marks the link on both.
		drag(at(a.label), at(b.label), BUTTON3);
		assertTrue(a.getChildren().contains(b));
		assertTrue(b.isLinked(a));
		// From empty board there is nothing to link.
		drag(new Point(board.getWidth() - 5, board.getHeight() - 5), at(b.label), BUTTON3);
		assertTrue(b.getChildren().isEmpty());
		// Control is held through the left drag, which then unlinks both directions; releasing the
		// key ends it.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
		drag(at(a.label), at(b.label), BUTTON1);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
		assertFalse(a.isLinked(b));
		assertFalse(b.isLinked(a));
		// Released on an entity's toggle box, the link goes to that entity.
		Entity entity = entity();
		// The new entity is moved off the centre, so its toggle is clear of b.
		move(entity.label, 0, 60);
		drag(at(a.label), at(entity.toggle), BUTTON3);
		assertTrue(a.getChildren().contains(entity));
	}

	@Test
	public void copiesAGlyphOntoTheBoardAndIntoAMapGrid() throws Exception {
		// The file holds an open grid entity and one cell attribute on the board.
		open(write("map.xml", MAP));
		Entity map = (Entity) board.getComponent(0);
		Attribute cell = (Attribute) board.getComponent(1);
		// The second Box inside the grid entity is its body, which holds the grid cells.
		Box body = all(map, Box.class).get(1);
		// Right-dragged to empty board, the cell is copied there as a third component, with the
		// same name and value.
		drag(at(cell.label), new Point(300, 60), BUTTON3);
		Attribute copy = (Attribute) board.getComponent(2);
		assertEquals(new Point(300, 60), copy.getLocation());
		assertEquals("cell v", copy.label.getText());
		// Dropped on the grid body, the copy lands on a multiple of its own width and height.
		drag(at(cell.label), at(body), BUTTON3);
		copy = (Attribute) body.getComponent(0);
		assertEquals("cell v", copy.label.getText());
		assertEquals(0, copy.getX() % copy.getWidth());
		assertEquals(0, copy.getY() % copy.getHeight());
	}

	@Test
	public void resizesAMapMadeInTheEditorByItsHandle() throws Exception {
		Entity map = entity();
		click(at(map.label), BUTTON3);
		JComboBox type = all(dialog("Entity"), JComboBox.class).get(0);
		// The editor's type list turns the entity into a map, whose body is a grid.
		edt(() -> type.setSelectedIndex(Entity.MAP));
		answer("Entity", "Apply");
		Box body = all(map, Box.class).get(1);
		assertTrue(body.isGrid());
		// The body has no size until it is laid out and shown, so the test waits before measuring
		// it.
		waitFor(() -> body.isShowing() && body.getWidth() > 0);
		Dimension size = body.getSize();
		// A point 2 pixels inside the body's bottom-right corner, turned into board coordinates,
		// grabs its resize handle.
		Point corner = new Point(body.getWidth() - 2, body.getHeight() - 2);
		corner = SwingUtilities.convertPoint(body, corner, board);
		// A drag of (40, 30) from the handle grows the body by 40 in width and 30 in height.
		drag(corner, new Point(corner.x + 40, corner.y + 30), BUTTON1);
		waitFor(() -> body.getWidth() == size.width + 40);
		assertEquals(size.height + 30, body.getHeight());
	}

	@Test
	public void deletesAHeldGlyphWithItsLinks() throws Exception {
		Attribute a = attribute();
		// a goes to (60, 40) and c to (60, 120), which leaves b at the centre with a link from
		// each.
		drag(at(a.label), new Point(60, 40), BUTTON1);
		Attribute b = attribute();
		Attribute c = attribute();
		drag(at(c.label), new Point(60, 120), BUTTON1);
		drag(at(a.label), at(b.label), BUTTON3);
		drag(at(c.label), at(b.label), BUTTON3);
		// b is held by a left press while Delete is released, and the button is then let go over
		// a.
		mouse(MouseEvent.MOUSE_PRESSED, at(b.label), BUTTON1);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_DELETE, 0);
		mouse(MouseEvent.MOUSE_RELEASED, at(a.label), BUTTON1);
		// Deleting b detaches it and drops both links to it, which leaves a and c on the board.
		assertNull(b.getParent());
		assertFalse(a.isLinked(b));
		assertFalse(c.isLinked(b));
		assertEquals(2, board.getComponentCount());
		// A glyph made after the delete takes no id that a glyph has.
		Attribute d = attribute();
		// After a delete, the next id still differs from those of the glyphs that remain.
		assertTrue(d.getId() != a.getId() && d.getId() != c.getId());
	}

	@Test
	public void pansTheViewByDraggingEmptyBoard() throws Exception {
		attribute();
		// Shrinking the frame to 200 by 150 makes the board larger than the view, so both scroll
		// bars gain room.
		edt(() -> frame.setSize(200, 150));
		JScrollBar h = front.getScroll().getHorizontalScrollBar();
		JScrollBar v = front.getScroll().getVerticalScrollBar();
		// The wait lasts until each bar can move further than the drag will ask.
		waitFor(() -> h.getMaximum() - h.getVisibleAmount() > 40 && v.getMaximum() - v.getVisibleAmount() > 30);
		int x = h.getValue();
		int y = v.getValue();
		// A drag on empty board from (60, 50) to (20, 20) moves the pointer by (-40, -30), and the
		// scroll values rise by 40 and 30.
		drag(new Point(60, 50), new Point(20, 20), BUTTON1);
		assertEquals(x + 40, h.getValue());
		assertEquals(y + 30, v.getValue());
	}

	/**
	 * An open grid entity with a single cell attribute beside it on the board; StartTest also
	 * stores it as the file to reopen.
	 */
	static final String MAP = "<logic><element size=\"2\">"
			+ "<grid id=\"1\" node=\"1\" type=\"3\" open=\"true\" x=\"20\" y=\"20\"></grid>"
			+ "<cell id=\"2\" node=\"0\" type=\"0\" x=\"200\" y=\"150\">v</cell>"
			+ "</element></logic>";
}
