/*
 * Child panel of an entity that either forwards mouse gestures to its parent glyph or, when given
 * a Layout, acts as a resizable grid. setLayout records which mode applies. In grid mode, down
 * saves the press point and bounds, drag derives the new size from them clamped to the layout's
 * minimum, and paintChildren draws a red handle in the corner. A Box writes nothing and gives no
 * copy, returning 0 and null.
 */
package se.ralbevia.logic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.PrintStream;

/**
 * The resizeable panel with XML elements and attributes.
 * Delegates all events to parent Glyph (Entity) and places and draws handle to
 * resize the XML representation space.
 */
public class Box extends Glyph {
    /**
     * Saved by down in grid mode and read by drag, so a drag depends on an earlier down.
     */
    private Point p;
    private Rectangle r;
    private boolean grid;

    public Box(boolean transport) {
        super(0);
    }

    public void setLayout(LayoutManager layout) {
        if (layout instanceof Layout) {
            grid = true;
        } else {
            grid = false;
        }
        super.setLayout(layout);
    }

    public boolean isGrid() {
        return grid;
    }

    public void paintChildren(Graphics g) {
        super.paintChildren(g);

        if (grid) {
            // Draw resize handle.
            g.setColor(Color.RED);
            // A filled triangle with a 10-pixel leg going left and a 10-pixel leg going up from
            // the bottom-right corner.
            int x[] = new int[3];
            int y[] = new int[3];
            x[0] = getWidth();
            x[1] = x[0] - 10;
            x[2] = x[0];
            y[0] = getHeight();
            y[1] = y[0];
            y[2] = y[0] - 10;
            g.fillPolygon(x, y, 3);
        }
    }

    public void down(Point point, int button) {
        if (grid) {
            p = point;
            r = getBounds();
        } else {
            ((Glyph)getParent()).down(point, button);
        }
    }

    public void drag(Point point, int button) {
        if (grid) {
            Dimension d = getLayout().minimumLayoutSize(this);

            // For example, a 200 by 150 box dragged from (100,80) to (130,70) becomes 230 by 140
            // before clamping.
            int width = r.width + point.x - p.x;
            int height = r.height + point.y - p.y;

            if (height < d.height) {
                height = d.height;
            }
            if (width < d.width) {
                width = d.width;
            }

            ((Layout)getLayout()).setSize(width, height);
            
            revalidate();
        } else {
            ((Glyph)getParent()).drag(point, button);
        }
    }

    public void up(Point point, int button) {
        ((Glyph)getParent()).up(point, button);
    }

    public void click(int button, int clicks) {
        ((Glyph)getParent()).click(button, clicks);
    }

    public void open() {
    }

    public void close(Window editor) {
    }

    public int write(PrintStream out, int tabs, int id) {
        return 0;
    }

    public Glyph shard() {
        return null;
    }
}
