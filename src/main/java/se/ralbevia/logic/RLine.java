/*
 * Holds a routed line as a start point, an end point and, between them, a list of points that
 * RFinder edits. The list starts with just the two stub points. Painting draws the start, each
 * list point in order, then the end, and adds a mark at each end chosen by the arrowheads bits.
 * The length of the list path is cached until addPoint or removePointAt changes it. The two
 * interference fields are plain storage set by callers such as RFinder.
 */
package se.ralbevia.logic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;

/**
 Represents a line between visual elements in the representation of a
 <code>Model</code>.  A line is described by a start point, an end point and
 an ordered list of points between them.

 <p>The first and the last point of the list are stubs, offset
 <code>ARROW_STUB_LENGTH</code> from the start and end points in the
 given stub direction, so that the arrowheads attach to a straight
 up/down/left/right segment.
 */
public class RLine {
	
	public static final int BALL_RADIUS = 2;
	public static final int ARROW_STUB_LENGTH = 16;
	public static final int ARROWHEAD_HALF_WIDTH = 3, ARROWHEAD_LENGTH = 5;
	public static final int STYLE_ARROW = 0,  STYLE_BALL = 1;
	public static final int ARROWHEADS_NONE = 0, ARROWHEADS_START = 1, ARROWHEADS_END = 2; 
	public static final int STUB_NONE = 0, STUB_UP = 1, STUB_DOWN = 2, 
		STUB_LEFT = 3, STUB_RIGHT = 4;
	/**
	 * A new line starts as UNKNOWN; RFinder.buildPath sets TRUE or FALSE.
	 */
	public static final int INTERFERENCE_UNKNOWN = 0, 
		INTERFERENCE_TRUE = 2, INTERFERENCE_FALSE = 1;
	public static final int LINE_THICKNESS = 1, SELECTED_THICKNESS = 2;
	
	private int startDirection, startStyle, endDirection, endStyle, arrowheads;
	private Point startPoint, endPoint;
	/**
	 * Holds the stubs and bends; the start and end points are kept in their own fields, not in
	 * this list.
	 */
	private ArrayList points; // internal representation of points
	private int beanInterference, pathInterference;
	private double pathLength;
	private boolean lengthValid, selected;
	
	private Color unselectedColor = Color.BLACK, selectedColor = Color.BLUE;
	
	public RLine(Point p1, Point p2, int direction1, int style1, int direction2,
			int style2, int arrows, boolean selected) {
		startPoint = new Point(p1); endPoint = new Point(p2);
		startDirection = direction1; startStyle = style1;
		endDirection = direction2; endStyle = style2;
		arrowheads = arrows;
		beanInterference = INTERFERENCE_UNKNOWN; pathInterference = INTERFERENCE_UNKNOWN;
		lengthValid = false;      		
		this.selected = selected;
		
		points = new ArrayList();
		Point p = new Point(p1);
		// The stub sits on the side opposite the way the direction name points, because that
		// direction's arrow ends at the point. Example: start (100,50) with STUB_RIGHT gives the
		// stub (84,50), and the segment from the stub runs rightward into the point. Screen y
		// grows downward, so STUB_UP puts the stub below.
		switch (direction1) {
		case STUB_UP:
			p.translate(0, ARROW_STUB_LENGTH);
			break;
		case STUB_DOWN : 
			p.translate(0, -ARROW_STUB_LENGTH);
			break;
		case STUB_LEFT:
			p.translate(ARROW_STUB_LENGTH, 0);
			break;
		case STUB_RIGHT:
			p.translate(-ARROW_STUB_LENGTH, 0);
			break;
		case STUB_NONE:
		default:
			break;
		}
		
		Point q = new Point(p2);
		switch (direction2) {
		case STUB_UP:
			q.translate(0, ARROW_STUB_LENGTH);
			break;
		case STUB_DOWN:
			q.translate(0, -ARROW_STUB_LENGTH);
			break;
		case STUB_LEFT:
			q.translate(ARROW_STUB_LENGTH, 0);
			break;
		case STUB_RIGHT:
			q.translate(-ARROW_STUB_LENGTH, 0);
			break;
		case STUB_NONE:
		default:
			break;
		}

		points.add(p); points.add(q);
	}
	
	public void setUnselectedLineColor(Color c) { unselectedColor = c; }
	public void setSelectedLineColor(Color c) { selectedColor = c; }
	
	public void setSelected(boolean b) { selected = b; }
	public boolean isSelected() { return selected; }
	
	public void addPoint(Point p) { 
		invalidateLength(); 
		points.add(p);
	}
	
	public void addPoint(int i, Point p) { 
		invalidateLength(); 
		points.add(i, p);
	}
	
	public Iterator iterator() { return points.iterator(); }
	
	public int size() { return points.size(); }
	
	public Point getPoint(int i) { return (Point) points.get(i); }
	
	public boolean containsPoint(Point p) { return points.contains(p); }

	/**
	 * Each side is padded by ARROW_STUB_LENGTH because the start and end points lie that far from
	 * a list point, and their marks stay within that reach. Stubs at (84,50) and (216,90) give
	 * (68,34,164,72).
	 */
	public Rectangle getBounds() { 
		if (points.size() > 0) {
			Point p;
			Iterator pointsIt = points.iterator();
			p = (Point) pointsIt.next();
			int minX = p.x, minY = p.y, 
				maxX = p.x, maxY = p.y;
			while (pointsIt.hasNext()) {
				p = (Point) pointsIt.next();
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
			return new Rectangle(minX - ARROW_STUB_LENGTH, minY - ARROW_STUB_LENGTH,
					maxX - minX + 2 * ARROW_STUB_LENGTH, maxY - minY + 2 * ARROW_STUB_LENGTH);
		} else {
			return new Rectangle(0, 0, 0, 0);
		}
	}
		
	/**
	 * Sums the distances between consecutive list points only, leaving out the start and end
	 * segments. Points (84,50), (84,80) and (200,80) give 30 + 116 = 146. The sum is kept until
	 * the list changes.
	 */
	public double pathLength() {
		if (!lengthValid) {
			pathLength = 0.0;
			if (points.size() > 0) {
				Point current;
				Iterator pointsIt = points.iterator();
				current = (Point) pointsIt.next();
				while (pointsIt.hasNext()) {
					Point next = (Point) pointsIt.next();
					pathLength = pathLength + current.distance(next);
					current = next;
				}				
			} else {
				pathLength = 0.0;
			}
			lengthValid = true;
			return pathLength;
		} else {
			return pathLength;
		}
	}
	
	private void invalidateLength() { 
		lengthValid = false;
	}
	
	public void removePointAt(int i) {
		invalidateLength(); 
		points.remove(i);
	}
	
	public void paintLine(Graphics2D g) {
		
		Stroke tempStroke = g.getStroke();      		
		
		// change line and set color based on whether it is selected
		if (selected == true) {
			g.setColor(selectedColor);
			g.setStroke(new BasicStroke(SELECTED_THICKNESS, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
		} else {
			g.setColor(unselectedColor);
			g.setStroke(new BasicStroke(LINE_THICKNESS, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));  		
		}
		
		Point p, q;
		Iterator pointsIt = points.iterator();
		// Starting from startPoint joins the start to the first stub; with an empty list, a single
		// segment joins start to end.
		p = startPoint;
		while (pointsIt.hasNext()) {
			q = (Point) pointsIt.next();
			g.drawLine(p.x, p.y, q.x, q.y);
			p = q;
		}
		g.drawLine(p.x, p.y, endPoint.x, endPoint.y);
		
		// arrowheads is a bit set: 1 marks the start, 2 the end, and 3 both.
		if ((arrowheads & ARROWHEADS_START) == ARROWHEADS_START) {
			paintArrowhead(g, startPoint, startDirection, startStyle);
		}
		if ((arrowheads & ARROWHEADS_END) == ARROWHEADS_END) {
			paintArrowhead(g, endPoint, endDirection, endStyle);
		}
		  
		g.setStroke(tempStroke);      		
	}
	
	/**
	 * Draws the end mark on the stub side of end. A ball is a filled circle touching end. An arrow
	 * is a triangle with its tip at end and its base ARROWHEAD_LENGTH back toward the stub,
	 * ARROWHEAD_HALF_WIDTH to either side. STYLE_ARROW and any unknown style take the arrow
	 * branch, and STUB_NONE draws nothing.
	 */
	private void paintArrowhead(Graphics2D g, Point end, int direction, int style) {
		Point footprint, b;
		int [] xPoints, yPoints;
		
		switch (style) {
		case STYLE_BALL: 
			// 2 * 2 + 1 = 5, an odd width, so end.x - 2 to end.x + 2 centres the ball on the line.
			int ballDiameter = BALL_RADIUS * 2 + 1;
			switch (direction) {
			case STUB_UP: 
				g.fillOval(end.x - BALL_RADIUS, end.y, ballDiameter, ballDiameter);
				break;
			case STUB_DOWN: 
				g.fillOval(end.x - BALL_RADIUS, end.y - ballDiameter, ballDiameter, ballDiameter);
				break;
			case STUB_LEFT: 
				g.fillOval(end.x, end.y - BALL_RADIUS, ballDiameter, ballDiameter);
				break;
			case STUB_RIGHT: 
				g.fillOval(end.x - ballDiameter, end.y - BALL_RADIUS, ballDiameter, ballDiameter);
				break;
			case STUB_NONE: 
			default:
				break;
			}
			break;
		default:
			footprint = new Point(end);
			b = new Point(end);
			xPoints = new int[3];
			yPoints = new int[3];
			xPoints[0] = end.x;
			yPoints[0] = end.y;

			switch (direction) {
			case STUB_UP:
				// Example: end (100,50) pointing up gives base corners (103,55) and (97,55).
				footprint.translate(ARROWHEAD_HALF_WIDTH, ARROWHEAD_LENGTH);
				b.translate(-ARROWHEAD_HALF_WIDTH, ARROWHEAD_LENGTH);
				xPoints[1] = footprint.x; xPoints[2] = b.x;
				break;
			case STUB_DOWN:
				footprint.translate(ARROWHEAD_HALF_WIDTH, -ARROWHEAD_LENGTH);
				b.translate(-ARROWHEAD_HALF_WIDTH, -ARROWHEAD_LENGTH);
				xPoints[1] = footprint.x; xPoints[2] = b.x;
				break;
			case STUB_LEFT:
				footprint.translate(ARROWHEAD_LENGTH, ARROWHEAD_HALF_WIDTH);
				b.translate(ARROWHEAD_LENGTH, -ARROWHEAD_HALF_WIDTH );
				xPoints[1] = footprint.x; xPoints[2] = b.x;
				break;
			case STUB_RIGHT:
				footprint.translate(-ARROWHEAD_LENGTH, ARROWHEAD_HALF_WIDTH);
				b.translate(-ARROWHEAD_LENGTH, -ARROWHEAD_HALF_WIDTH);
				// Only the filled triangle's base is shifted one pixel right; the two outline
				// lines below use the unshifted corners.
				xPoints[1] = footprint.x + 1; xPoints[2] = b.x + 1;
				break;
			case STUB_NONE:
			default:
				return;
			}
			yPoints[1] = footprint.y; yPoints[2] = b.y;

			g.fillPolygon(xPoints, yPoints, 3);
			g.drawLine(end.x, end.y, footprint.x, footprint.y);
			g.drawLine(end.x, end.y, b.x, b.y);
		}
	}

	public void setBeanInterference(int beanInterference) {this.beanInterference = beanInterference; }

	public int getBeanInterference() {	return beanInterference; }

	public void setPathInterference(int pathInterference) { this.pathInterference = pathInterference; }

	public int getPathInterference() { return pathInterference; }
	
	
}
