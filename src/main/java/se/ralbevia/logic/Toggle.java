/*
 * Draws a 12-pixel box with a minus sign. When open it adds a dotted gray line from y 16 down to
 * the component's height; when closed it adds a vertical bar that turns the minus into a plus.
 * down flips the Entity and reports the change.
 */
package se.ralbevia.logic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.io.PrintStream;

public class Toggle extends Glyph {

	private Entity entity;
	private boolean open = true;
	
	public Toggle(Entity entity) {
		super(0);
		this.entity = entity;
	}
		
	public void paintComponent(Graphics g) {
		g.drawLine(2, 8, 6, 8);
		g.drawLine(0, 4, 8, 4);
		g.drawLine(8, 4, 8, 12);
		g.drawLine(8, 12, 0, 12);
		g.drawLine(0, 12, 0, 4);
		if (open == true) {
			((Graphics2D) g).setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] {2}, 0));
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(4, 16, 4, getHeight());
				}			
		else {
			g.drawLine(4, 6, 4, 10);
		}
	}
	
	public void open() {}
	
	public void close(Window window) {}
	
	public boolean isOpen() { return open; }
	
	public void setOpen(boolean b) { open = b; }
	
	public void down(Point point, int button) { 
		// The state comes from what entity.toggle() returns, so the glyph follows the entity
		// rather than flipping itself.
		open = entity.toggle();
		Logic.setChange(entity, Logic.TOGGLE);
		repaint();
	}
	
	public Dimension getSize() { return new Dimension(12, 12); }
	public Dimension getPreferredSize() { return new Dimension(12, 12); }
	public Dimension getMinimumSize() { return new Dimension(12, 12); }
	
	public Glyph shard() { return null; }
	
	public int write(PrintStream out, int tabs, int id) { return 0; }
}
