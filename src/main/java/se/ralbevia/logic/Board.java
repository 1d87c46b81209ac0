/*
 * Panel that holds the top-level glyphs, sets each added glyph's board and limits repainting to
 * the regions that change. add links the glyph, revalidates and repaints the new component's
 * bounds, and remove triggers flush for a full repaint. The five-argument repaint override drops
 * any request that is not smaller than the panel in both width and height. flush therefore calls
 * the parent method directly.
 */
package se.ralbevia.logic;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This panel has XML tags and attributes.
 */
public class Board extends RPanel implements MouseListener, MouseMotionListener {
    /**
     * Must be set through setFront before the mouse enters the board, because mouseEntered uses it
     * at once.
     */
    private Front front;

    public Board() {
        addMouseListener(this);
        addMouseMotionListener(this);
        setLayout(new Layout());
        setBounds(0, 0, 400, 300);
    }

    public Front getFront() {
        return front;
    }

    public void setFront(Front front) {
        this.front = front;
    }

    /**
     * Glyphs get their board link before they are added, because their editors and warnings reach
     * the frame through getBoard.
     */
    public Component add(Component comp) {
        if (comp instanceof Glyph) {
            Glyph glyph = (Glyph)comp;
            glyph.setBoard(this);
        }
        Component c = super.add(comp);
        validate();
        repaint(c);
        return c;
    }

    /**
     * This goes through the overridden five-argument repaint, so a component as large as the board
     * is not repainted here.
     */
    public void repaint(Component c) {
        Rectangle bounds = c.getBounds();
        repaint(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void remove(Component comp) {
        super.remove(comp);
        flush();
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Entering the board calls front.setState(true).
     */
    public void mouseEntered(MouseEvent e) {
        front.setState(true);
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void flush() {
        Rectangle bounds = getBounds();
        // Calls the parent repaint and so skips the size check below.
        super.repaint(0L, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    // Only repaints regions smaller than the whole board; use flush() for a full repaint.
    public void repaint(long tm, int x, int y, int width, int height) {
        if (width < getWidth() && height < getHeight()) {
            super.repaint(tm, x, y, width, height);
        }
    }
}
