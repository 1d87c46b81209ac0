package se.ralbevia.logic;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 Transparent <code>JPanel</code> that diagrams relationships between items.
 It uses an <code>RFinder</code> to create <code>RLine</code>s, holds them,
 remembers which lines belong to which <code>Glyph</code>, and paints them.
 */
public class RPanel extends JPanel {

	/**
	 * Built over this panel, which has no components yet, so it has no obstacles until refresh or
	 * quickRefresh.
	 */
	private RFinder finder;
	private ArrayList lines;
	private Color unselectedColor = Color.BLACK, selectedColor = Color.BLUE;
	/**
	 * Maps a Glyph to the list of lines that touch it, so quickRefresh can drop them.
	 */
	private HashMap linesByGlyph;
	
	/**
	 Constructs an empty, non-opaque <code>RPanel</code>; only its
	 <code>RLine</code>s are painted.
	 */
	public RPanel() {
		finder = new RFinder(this);
		lines = new ArrayList();
		linesByGlyph = new HashMap();
		setOpaque(false);
	}
	
	public void setUnselectedLineColor(Color c) { unselectedColor = c; }
	public void setSelectedLineColor(Color c) { selectedColor = c; }

	/**
	 Rebuilds the path finder for the components of <code>c</code> and
	 forgets all lines.
	 
	 @param c The container whose components the lines must avoid
	 */
	public void refresh(Container c) {
		finder = new RFinder(c);
		lines = new ArrayList();
		linesByGlyph = new HashMap();
	}	
	
	/**
	 * Rebuilds the finder from c, which also discards corner growth from earlier lines. Removes
	 * the lines of g and enlarges the given clip by their bounds so the caller can repaint that
	 * area. Returns the same clip. Those lines stay in the list of the glyph at their other end.
	 */
	public Rectangle quickRefresh(Container c, Glyph g, Rectangle clip) {
		finder = new RFinder(c);
		ArrayList toRemove = (ArrayList) linesByGlyph.get(g);
		if (toRemove != null) {
			for (int i = 0; i < toRemove.size(); i += 1) {
				clip.add(((RLine) toRemove.get(i)).getBounds());
			}
			lines.removeAll(toRemove);
			toRemove.clear();
		}
		return clip;		
	}
	
	/**
	 * Stores the line under both glyphs so moving either one removes it. A null glyph is skipped.
	 */
	public RLine addRelationshipLine(Glyph g1, Glyph g2, Point p1a, 
			Point p1b, Point p2a, Point p2b, boolean selected, int arrows) {
		
		RLine line = addRelationshipLine(p1a, p1b, p2a, p2b, selected, arrows); 
		
		ArrayList v;
		if (g1 != null) {
			v = (ArrayList) linesByGlyph.get(g1);
			if (v != null) {
				v.add(line);
			} else {
				v = new ArrayList();
				v.add(line);
				linesByGlyph.put(g1, v);
			}
		}
		if (g2 != null) {
			v = (ArrayList) linesByGlyph.get(g2);
			if (v != null) {
				v.add(line);
			} else {
				v = new ArrayList();
				v.add(line);
				linesByGlyph.put(g2, v);
			}	
		}
		
		return line;
	}
	
	/**
	 @param p1a First candidate point on the first item
	 @param p1b Second candidate point on the first item
	 @param p2a First candidate point on the second item
	 @param p2b Second candidate point on the second item
	 @param selected Selected if drawn thicker
	 @param arrows Line type that decides which arrowheads are drawn
	 */
	public RLine addRelationshipLine(Point p1a, Point p1b, Point p2a, Point p2b, 
			boolean selected, int arrows) {
		return addRelationshipLine(p1a, RLine.STYLE_ARROW, 
				p1b, RLine.STYLE_ARROW,
				p2a, RLine.STYLE_ARROW, 
				p2b, RLine.STYLE_ARROW,
				selected, arrows);
	}
	
	/**
	 Generates four <code>RLine</code>s from the four combinations of start
	 and end points, measures each, and keeps the one it determines best.
	 @param p1a First candidate point on the first item
	 @param style1a Style of arrow at <code>p1a</code>, <code>RLine.STYLE_ARROW</code> or <code>RLine.STYLE_BALL</code>
	 @param p1b Second candidate point on the first item
	 @param style1b Style of arrow at <code>p1b</code>
	 @param p2a First candidate point on the second item
	 @param style2a Style of arrow at <code>p2a</code>
	 @param p2b Second candidate point on the second item
	 @param style2b Style of arrow at <code>p2b</code>
	 @param selected Selected if drawn thicker
	 @param arrows Line type that decides which arrowheads are drawn
	 */ 
	public RLine addRelationshipLine(Point p1a, int style1a,
			Point p1b, int style1b, Point p2a, int style2a, Point p2b, int style2b,	
			boolean selected, int arrows) {
		
		int r_arrowheads;
		// 1 maps to the end arrowhead, 3 to the start, 2 to both, and anything else to none.
		if (arrows == 1) {
			r_arrowheads = RLine.ARROWHEADS_END;
		} else if (arrows == 3) {
			r_arrowheads = RLine.ARROWHEADS_START;
		} else if (arrows == 2) {
			r_arrowheads = RLine.ARROWHEADS_START | RLine.ARROWHEADS_END;
		} else {
			r_arrowheads = RLine.ARROWHEADS_NONE;
		}
		// Each pairing fixes stub directions: p1a and p2a get right stubs, p1b and p2b get left
		// stubs.
		RLine[] lines = new RLine[4];
		lines[0] = new RLine(p1a, p2a, RLine.STUB_RIGHT, style1a, RLine.STUB_RIGHT, style2a, r_arrowheads, selected);
		lines[0].setSelectedLineColor(selectedColor); lines[0].setUnselectedLineColor(unselectedColor); 
		finder.buildPath(lines[0]);
		lines[1] = new RLine(p1b, p2a, RLine.STUB_LEFT, style1b, RLine.STUB_RIGHT, style2a, r_arrowheads, selected);
		lines[1].setSelectedLineColor(selectedColor); lines[1].setUnselectedLineColor(unselectedColor); 
		finder.buildPath(lines[1]);
		lines[2] = new RLine(p1a, p2b, RLine.STUB_RIGHT, style1a, RLine.STUB_LEFT, style2b, r_arrowheads, selected);
		lines[2].setSelectedLineColor(selectedColor); lines[2].setUnselectedLineColor(unselectedColor); 
		finder.buildPath(lines[2]);
		lines[3] = new RLine(p1b, p2b, RLine.STUB_LEFT, style1b, RLine.STUB_LEFT, style2b, r_arrowheads, selected); 
		lines[3].setSelectedLineColor(selectedColor); lines[3].setUnselectedLineColor(unselectedColor); 
		finder.buildPath(lines[3]);
		
		// pick exemplar based on length, number of line segments, and bean interference
		double maxLength = lines[0].pathLength();
		int maxPoints = lines[0].size();
		for (int i=1; i < lines.length; i += 1) {
			maxLength = Math.max(maxLength, lines[i].pathLength());
			maxPoints = Math.max(maxPoints, lines[i].size());
		}
		// Each candidate scores up to 1 for being short, plus a term for few points, plus 2 when
		// no segment touches a component. A clear path therefore outweighs length. With lengths
		// 100 and 200, the length terms are 0.5 and 0.
		float bestValue = Float.MIN_VALUE;
		int bestIndex = 0;
		for (int i=0; i < lines.length; i += 1) {
			float value = 0.0f;
			value += 1.0f - (float) (lines[i].pathLength() / maxLength);
			value += 1.0f - (float) lines[i].size() / maxPoints;
			if (lines[i].getBeanInterference() == RLine.INTERFERENCE_FALSE) {
				value += 2.0f;
			}

			// Strict comparison keeps the earlier candidate on a tie.
			if (value > bestValue) {
				bestValue = value;
				bestIndex = i;
			}
		}
		
		this.lines.add(lines[bestIndex]);		
		// Later lines are routed LINE_GAP further from the corners this line uses.
		finder.growObstacles(lines[bestIndex]);
		
		return lines[bestIndex];
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setColor(unselectedColor);
		RLine line = null;
		Iterator linesIt = lines.iterator();
		while (linesIt.hasNext()) {
			line = (RLine) linesIt.next();
			line.paintLine(g2d);
		}
	}
}
