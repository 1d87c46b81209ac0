/*
 * Plans paths for RLine objects that bend around the components of a container. The constructor
 * keeps two views of each component. One is a polygon grown by the gaps and merged with any
 * polygon it overlaps; its corners are where paths may bend. The other is a rectangle one pixel
 * smaller per side, used to test whether a straight segment is clear. buildPath reads both views,
 * and growObstacles pushes used corners outward so a later line past the same obstacle keeps its
 * distance.
 */
package se.ralbevia.logic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;

/**
 Finds paths for <code>RLine</code>s around the <code>Component</code>s of a
 <code>Container</code>.  The bounds of each component, grown by <code>HGAP</code>
 and <code>VGAP</code>, become obstacles, and overlapping obstacles are merged.

 A path is a list of points to connect with straight lines that goes around
 the obstacles, preferring short paths.
 */
public class RFinder {
	
	public static int VGAP = 16, HGAP = 16, LINE_GAP = 3;
	
	/**
	 * obstacles holds Polygons and bounds holds Rectangles; merging shortens only obstacles, so
	 * the two lists need not line up index by index.
	 */
	private ArrayList obstacles = null, bounds = null;
	
	public RFinder(Container container) {
		
		obstacles = new ArrayList();
		bounds = new ArrayList();
				
		Rectangle r;
		Component[] comps = container.getComponents();
		for (int i = 0; i < comps.length; i += 1) {
			r = comps[i].getBounds();
			// Example: a component at (100,50) sized 40 by 20 grows to the rectangle
			// (84,34,72,52).
			r.grow(HGAP, VGAP);
			obstacles.add(toPolygon(r));
			// Shrinking gives (85,35,70,50), so the corner (84,34) that a path bends at lies just
			// outside the rectangle the path is later tested against.
			r.grow(-1, -1);
			bounds.add(r);
		}
		
		// Passes repeat until one merges nothing, since a merged polygon can overlap one that was
		// already passed.
		boolean changed = true;
		Polygon a, b;
		while (changed) {
			changed = false;
			for (int i = 0; i < obstacles.size(); i += 1) {
				a = (Polygon) obstacles.get(i);
				for (int j = i + 1; j < obstacles.size(); j += 1) {
					b = (Polygon) obstacles.get(j);
					if (overlaps(a, b)) {
						changed = true;
						a = merge(a, b);
						obstacles.remove(i);
						obstacles.add(i, a);
						obstacles.remove(j);
						// Entry i now holds the merge and entry j is dropped; resetting j restarts
						// the inner loop at i + 1, so the larger polygon is tested against all the
						// rest.
						j = i;
					}
				}
			}
		}
	}
	
	/**
	 Finds a path for a <code>RLine</code> around the obstacles by inserting
	 obstacle corners, then removes points that are not needed and records
	 whether the path still crosses a component.
	 */
	public void buildPath(RLine line) {
		int lastSize = -1, start = 1;
		Point p;
		// Phase one: when a segment cuts an obstacle corner that is not yet on the path, that
		// corner is inserted. Scanning then restarts with the segment ending at the new corner,
		// until a pass adds nothing.
		while (line.size() != lastSize) {
			lastSize = line.size();
			for (int j = start; j < lastSize; j += 1) {
				p = nearestCorner(obstacles, line.getPoint(j - 1), line.getPoint(j));
				if ((p != null) && !line.containsPoint(p)) {
					line.addPoint(j, p);
					start = j;
					j = lastSize;
				}
			}
		}		
		lastSize = -1; start = 1;
		// Phase two removes any inner point whose neighbours can be joined without touching a
		// rectangle; j stays between 1 and size - 2, so the first and last points are never
		// removed.
		while ((line.size() != lastSize) && (start < line.size())) {
			lastSize = line.size();
			for (int j = start; j < lastSize - 1; j += 1) {
				if (isClear(bounds, line.getPoint(j - 1), line.getPoint(j + 1))) {
					line.removePointAt(j);
					start = j;
					j = lastSize;
				}
			}
		}
		// Phase three flags the line if any remaining segment still touches a rectangle.
		line.setBeanInterference(RLine.INTERFERENCE_FALSE);
		for (int j = 1; j < line.size(); j += 1) {
			if (intersectsObstacle(bounds, line.getPoint(j - 1), line.getPoint(j))) {
				line.setBeanInterference(RLine.INTERFERENCE_TRUE);
			}
		}
	}
	
	private static boolean intersectsObstacle(ArrayList obstacles, Point p1, Point p2) {
		Line2D.Double line = new Line2D.Double(p1, p2);
		Rectangle obstacle;
		boolean intersects = false;
		Iterator obstaclesIt = obstacles.iterator();
		while (obstaclesIt.hasNext()) {
			obstacle = (Rectangle) obstaclesIt.next();
			if (obstacle.intersectsLine(line)) {
				intersects = true;
				break;
			}
		}
		return intersects;
	}

	/**
	 * Moves each corner that lies on line LINE_GAP pixels outward on both axes, away from the
	 * centre of the obstacle's bounding box. For example, corner (84,34) of bounds (84,34,72,52),
	 * with centre (120,60), moves to (81,31). Only the polygons move, not the rectangles.
	 */
	public void growObstacles(RLine line) {
		Polygon obstacle;
		Point p = null;
		Iterator obstaclesIt = obstacles.iterator();
		while (obstaclesIt.hasNext()) {
			obstacle = (Polygon) obstaclesIt.next();
			Rectangle r = obstacle.getBounds();
			Point center = new Point(r.x + (int) (0.5 * r.width), r.y + (int) (0.5 * r.height));
			for (int i = 0; i < obstacle.npoints; i += 1) {
				p = new Point(obstacle.xpoints[i], obstacle.ypoints[i]);
				for (int j = 0; j < line.size(); j += 1) {
					if (p.equals(line.getPoint(j))) {
						if (obstacle.xpoints[i] < center.x) {
							obstacle.xpoints[i] = obstacle.xpoints[i] - LINE_GAP;
						} else {
							obstacle.xpoints[i] = obstacle.xpoints[i] + LINE_GAP;
						}
						if (obstacle.ypoints[i] < center.y) {
							obstacle.ypoints[i] = obstacle.ypoints[i] - LINE_GAP;
						} else {
							obstacle.ypoints[i] = obstacle.ypoints[i] + LINE_GAP;
						}
					}
				}
				// The corners were moved in place, so the cached bounds are dropped.
				obstacle.invalidate();
			}
		}
	}
	
	/**
	 * A corner counts as cut when p1-p2 crosses the segment from its polygon's bounding-box centre
	 * to that corner. The cut corner nearest p1, other than p1 itself, is returned, or null if
	 * there is none.
	 */
	private static Point nearestCorner(ArrayList obstacles, Point p1, Point p2) {
		double nearestMag = Double.MAX_VALUE;
		Point nearestPoint = null;
		Line2D.Double test = new Line2D.Double(p1, p2);
		Polygon p;
		Iterator obstaclesIt = obstacles.iterator();
		while (obstaclesIt.hasNext()) {
			p = (Polygon) obstaclesIt.next();
			Rectangle r = p.getBounds();
			Point center = new Point(r.x + (int) (0.5 * r.width), r.y + (int) (0.5 * r.height));
			for (int i = 0; i < p.npoints; i++) {
				Point corner = new Point(p.xpoints[i], p.ypoints[i]);
				if (corner.distance(p1) < nearestMag) {
					if (!corner.equals(p1)) {
						Line2D.Double cut = new Line2D.Double(center.x, center.y, p.xpoints[i], p.ypoints[i]);
						if (test.intersectsLine(cut)) {
							nearestPoint = corner;
							nearestMag = corner.distance(p1);
						}
					}
				} 
			}
		}
		return nearestPoint;
	}
	
	private static boolean isClear(ArrayList obstacles, Point p1, Point p2) {
		boolean clear = true;
		Line2D.Double line = new Line2D.Double(p1, p2);
		Rectangle obstacle;
		Iterator obstaclesIt = obstacles.iterator();
		while (obstaclesIt.hasNext()) {
			obstacle = (Rectangle) obstaclesIt.next();
			if (obstacle.intersectsLine(line)) {
				clear = false;
				break;
			}
		}
		return clear;
	}
	
	private static Polygon toPolygon(Rectangle r) {
		Polygon p = new Polygon();
		p.addPoint(r.x, r.y);
		p.addPoint(r.x + r.width, r.y);
		p.addPoint(r.x + r.width, r.y + r.height);
		p.addPoint(r.x, r.y + r.height);
		return p;
	}
	
	/**
	 * Vertices are tested both ways so that a polygon enclosing the other also counts.
	 */
	private static boolean overlaps(Polygon p1, Polygon p2) {
		for (int i = 0; i < p1.npoints; i++) {
			if (p2.contains(p1.xpoints[i], p1.ypoints[i])) {
				return true;
			}
		}
		for (int i = 0; i < p2.npoints; i++) {
			if (p1.contains(p2.xpoints[i], p2.ypoints[i])) {
				return true;
			}
		}
		return false;
	}
	
	// joins both polygons and wraps their points in a hull, starting at the topmost-leftmost point
	private static Polygon merge(Polygon p1, Polygon p2) {
		Polygon p = new Polygon(p1.xpoints, p1.ypoints, p1.npoints);
		for (int i = 0; i < p2.npoints; i += 1) {
			p.addPoint(p2.xpoints[i], p2.ypoints[i]);
		}
		if (p.npoints < 4) {
			return p;
		}
		// l, the topmost point and leftmost among ties, starts and ends the walk.
		Point l = new Point(p.xpoints[0], p.ypoints[0]);
		for (int i = 1; i < p.npoints; i += 1) {
			if (p.ypoints[i] < l.y) {
				l.setLocation(p.xpoints[i], p.ypoints[i]);
			} else if ((p.ypoints[i] == l.y) && (p.xpoints[i] < l.x)) {
				l.setLocation(p.xpoints[i], p.ypoints[i]);
			}
		}
						
		Polygon q = new Polygon();
		double minCosine, minPol;
		
		// A point 10 pixels left of l serves as the first previous point.
		Point p0 = new Point(l);
		p0.translate(-10, 0);
		Point q0 = new Point(l);
		Point q1 = new Point(p0);
		while (!q1.equals(l)) {
			q.addPoint(q0.x, q0.y);
			minCosine = Double.MAX_VALUE;
			minPol = Double.MIN_VALUE;
			double pq0 = p0.distance(q0);
			for (int i = 0; i < p.npoints; i++) {
				Point r0 = new Point(p.xpoints[i], p.ypoints[i]);
				if (!r0.equals(p0) && !r0.equals(q0)) {
					double q0r0 = q0.distance(r0);
					double p0r0 = p0.distance(r0);
					// This is the law of cosines at q0; the smallest cosine is the widest angle,
					// which keeps the walk on the outside. With p0 (74,34), q0 (84,34) and r0
					// (156,34): (100 + 5184 - 6724) / (2 * 10 * 72) = -1, straight ahead.
					double sideAngle = ( Math.pow(pq0, 2) + Math.pow(q0r0, 2) - Math.pow(p0r0, 2) ) 
						/ ( 2 * pq0 * q0r0 );
					if (sideAngle < minCosine) {
						minCosine = sideAngle;
						minPol = q0r0;
						q1 = new Point(r0);
					} else if (sideAngle == minCosine) {
						if (q0r0 > minPol) {
							minCosine = sideAngle;
							minPol = q0r0;
							q1 = new Point(r0);
						}
					}
				}
			}
			p0 = new Point(q0);
			q0 = new Point(q1);
		} 
		return q;
	}
}
