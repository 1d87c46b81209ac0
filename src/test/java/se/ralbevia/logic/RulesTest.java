/*
 * Tests build plain Swing panels with no window and call the layout, the route finder and the
 * ranking code directly. part places a label of fixed preferred size at a chosen point, and the
 * layouts then move or size it.
 */
package se.ralbevia.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * The rules under the board that need no window: grid layout, line routing and ranking.
 */
public class RulesTest {

	private static JLabel part(JPanel panel, int x, int y, int width, int height) {
		// The label gets only a preferred size and a location for the layouts to read; the routing
		// test sets its size itself because it runs no layout.
		JLabel label = new JLabel();
		label.setPreferredSize(new Dimension(width, height));
		label.setLocation(x, y);
		panel.add(label);
		return label;
	}

	@Test
	public void gridLayoutSnapsDownToEachSizeAndGrowsToItsParts() {
		JPanel panel = new JPanel(null);
		JLabel a = part(panel, 37, 25, 16, 10);
		JLabel b = part(panel, -5, 3, 16, 10);
		JLabel empty = part(panel, 7, 7, 0, 0);
		// Layout(true) snaps each part down to a multiple of its own size: a at (37, 25), 16 by
		// 10, goes to (32, 20), and b at (-5, 3) goes to (0, 0).
		Layout grid = new Layout(true);
		panel.setLayout(grid);
		grid.layoutContainer(panel);
		assertEquals(new Point(32, 20), a.getLocation());
		assertEquals(new Point(0, 0), b.getLocation());
		// A part of size 0 by 0 keeps its place.
		assertEquals(new Point(7, 7), empty.getLocation());
		// The preferred size reaches the far edges of the parts: 32 + 16 = 48 wide and 20 + 10 =
		// 30 high.
		assertEquals(new Dimension(48, 30), grid.preferredLayoutSize(panel));
		JPanel free = new JPanel(null);
		JLabel c = part(free, 37, 25, 16, 10);
		// The plain Layout keeps each location and gives each part its preferred size.
		Layout layout = new Layout();
		free.setLayout(layout);
		layout.layoutContainer(free);
		assertEquals(new Point(37, 25), c.getLocation());
		assertEquals(new Dimension(16, 10), c.getSize());
	}

	@Test
	public void routesALineAroundAComponentBetweenItsEnds() {
		JPanel panel = new JPanel(null);
		RLine straight = new RLine(new Point(0, 100), new Point(300, 100), RLine.STUB_NONE, RLine.STYLE_ARROW,
				RLine.STUB_NONE, RLine.STYLE_ARROW, RLine.ARROWHEADS_END, false);
		// With nothing in the panel, the path keeps just its two end points.
		new RFinder(panel).buildPath(straight);
		assertEquals(2, straight.size());
		JLabel component = part(panel, 100, 0, 40, 200);
		// The 40 by 200 label fills x 100 to 140 over the full height and crosses the straight
		// path at y 100.
		component.setSize(40, 200);
		Rectangle block = component.getBounds();
		RLine line = new RLine(new Point(0, 100), new Point(300, 100), RLine.STUB_NONE, RLine.STYLE_ARROW,
				RLine.STUB_NONE, RLine.STYLE_ARROW, RLine.ARROWHEADS_END, false);
		new RFinder(panel).buildPath(line);
		assertTrue(line.size() > 2);
		for (int i = 1; i < line.size(); i++) {
			// Each segment of the routed path must miss the label's bounds.
			assertFalse(block.intersectsLine(new Line2D.Double(line.getPoint(i - 1), line.getPoint(i))));
		}
		assertEquals(RLine.INTERFERENCE_FALSE, line.getBeanInterference());
	}

	@Test
	public void ranksByDescendingFrequency() {
		// The second argument is the frequency: 9, 7 and 5 sort to the values 2, 3 and 1.
		List<Ranking> ranks = new ArrayList<>(List.of(new Ranking(1, 5), new Ranking(2, 9), new Ranking(3, 7)));
		Collections.sort(ranks);
		assertEquals(2, ranks.get(0).getValue());
		assertEquals(3, ranks.get(1).getValue());
		assertEquals(1, ranks.get(2).getValue());
		// Equal frequencies compare as equal, whatever the values.
		assertEquals(0, new Ranking(4, 5).compareTo(new Ranking(5, 5)));
	}
}
