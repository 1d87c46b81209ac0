/*
 * Base for board items that hold two-way links to other glyphs, in parents and children lists, and
 * that can be dragged on a shared static Board. A gesture is down, then drag, then up. down lifts
 * the glyph to the top of the board and records where it came from. drag moves it and repaints its
 * relationship lines through refresh. up either drops it into the Entity under the pointer or
 * leaves it on the board, and reports ATTACH, DETACH or MOVE to Logic. writeRelations emits each
 * link as a child id. destroy unlinks the glyph in both directions and deregisters it.
 */
package se.ralbevia.logic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class Glyph extends JComponent {
  
  private int id;
  
  private Point point;
  private Point origin;
  /**
   * Static, so every glyph shares one board; setBoard on any glyph changes it for all.
   */
  private static Board board;
  private boolean dragging;
  private static Polygon polygon = new Polygon();
  /**
   * Children and parents mirror each other: addChild also adds this glyph to the child's parents.
   */
  private Vector children;
  private Vector parents;
  
  public Glyph(int id) {
    this.id = id;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setAutoscrolls(true);
    setAlignmentX(0.0f);
    children = new Vector();
    parents = new Vector();
  }
  
  public abstract void open();
  
  public abstract void close(Window window);
  
  public abstract int write(PrintStream out, int tabs, int id);

  public abstract Glyph shard();

  public boolean isOptimizedDrawingEnabled() {
    return true;
  }

  public int getId() {
    return id;
  }
  
  public void setId(int id) {
    this.id = id;
  }
  
  public Point getOrigin() {
    return origin;
  }

  static class BoxRenderer implements ListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, 
    		boolean selected, boolean focus) {
      // The list model must hold BoxLabel values; the label itself is the rendered cell.
      BoxLabel label = (BoxLabel)value;
      label.setSelected(list, selected, focus);
      return label;
    }
	}
  
  static class BoxLabel extends JLabel {
    public BoxLabel(Color color, String label) {
      super();
      setOpaque(true);
      setIcon(new BoxIcon(color));
      setText(label);
    }
    
    /**
     * The focus flag has no effect; only selection changes the colours.
     */
    public void setSelected(JList list, boolean selected, boolean focus) {
      if (selected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
    }
    
    static class BoxIcon extends JComponent implements Icon {
      Color color;
      int size = 16;
      
      public BoxIcon(Color color) {
        this.color = color;
      }
      
      public Dimension getPreferredSize() {
        return new Dimension(size, size);
      }
      
      public int getIconHeight() {
        return size;
      }
      
      public int getIconWidth() {
        return size;
      }
      
      public void paintIcon(Component c, Graphics g, int x, int y) {
        paint(g);
      }
      
      public void paint(Graphics g) {
        g.setColor(color);
        // Fills the shared static polygon, so every icon draws the same shape in its own colour.
        g.fillPolygon(polygon);
      }
    }
  }
  
  public static void setLayout(GridBagConstraints c, double wx, double wy, int w, int h) {
    c.weightx = wx;
    c.weighty = wy;
    c.gridwidth = w;
    c.gridheight = h;
  }
  
  public static void setLayout(GridBagConstraints c, int x, int y) {
    c.gridx = x;
    c.gridy = y;
  }
  
  /**
   * Writes nothing for a glyph without children; otherwise one element with a link line per child,
   * e.g. <element id="3"> enclosing <link id="7"/>.
   */
  public void writeRelations(PrintStream out, int indent) {
    if (children.size() > 0) {
      out.println(indent(indent) + "<element id=\"" + getId() + "\">");
      for (int i = 0; i < children.size(); i++) {
        Glyph relation = (Glyph) children.elementAt(i);
        out.println(indent(indent + 1) + "<link id=\"" +
        		relation.getId() + "\"/>");
      }
      out.println(indent(indent) + "</element>");
    }
  }
  
  /**
   * Skips a Box between this glyph and its real owner, returning the Box's parent.
   */
  public Container getTransientParent() {
    Container parent = super.getParent();
    if(parent instanceof Box) {
      return parent.getParent();
    } else {
      return parent;
    }
  }
  
  /**
   * Two spaces per level, so indent(2) gives four spaces.
   */
  protected String indent(int indent) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < indent; i++) {
      buffer.append("  ");
    }
    return buffer.toString();
  }
  
  public Vector getChildren() {
    return this.children;
  }
  
  /**
   * Duplicates are ignored. The relationship line is drawn before the link is stored, and the
   * repaint uses only its area when paint is true.
   */
  public void addChild(Glyph child, boolean paint) {
    if (!children.contains(child)) {
    	if (paint) {
    		board.repaint(refresh(getLocation(), child));
      } else {
        refresh(getLocation(), child);
      }
      children.addElement(child);
      child.addParent(this);
    }
  }
  
  /**
   * The children list must not be empty, or Vector.elementAt throws.
   */
  public Glyph getLastChild() {
    return (Glyph) children.elementAt(children.size() - 1);
  }
  
  public void removeChild(Glyph child) {
    children.removeElement(child);
    child.removeParent(this);
  }
  
  public void addParent(Glyph parent) {
    if(!parents.contains(parent)) {
      parents.addElement(parent);
    }
  }
  
  public void removeParent(Glyph parent) {
    parents.removeElement(parent);
  }
  
  /**
   * True if the glyph is linked in either direction.
   */
  public boolean isLinked(Glyph glyph) {
    return children.contains(glyph) | parents.contains(glyph);
  }
  
  public void removeLink(Glyph glyph) {
    if(children.contains(glyph)) {
      removeChild(glyph);
      glyph.removeParent(this);
    }
    if(parents.contains(glyph)) {
      glyph.removeChild(this);
      removeParent(glyph);
    }
    // After unlinking, the glyph's own area is refreshed, its lines are redrawn at the current
    // location, and the board is flushed.
    board.quickRefresh(board, this, new Rectangle(getBounds()));
    refresh(getLocation(), getLocation());
    board.flush();
  }
  
  public Board getBoard() {
    return Glyph.board;
  }
  
  public void setBoard(Board board) {
    Glyph.board = board;
  }

  static {
    polygon.addPoint(7, 2);
    polygon.addPoint(15, 6);
    polygon.addPoint(11, 14);
    polygon.addPoint(3, 10);
  }

  /**
   * The old area is repainted before the glyph moves into the entity, so no trace stays on the
   * board.
   */
  private void add(Entity entity, int index) {
    Rectangle rect = getBounds();
    board.remove(this);
    board.repaint(rect.x, rect.y, rect.width, rect.height);
    entity.add(this, index);
    entity.revalidate();
  }
  
  /**
   * Only the left button starts a drag; other buttons just store the press point.
   */
  public void down(Point point, int button) {
    this.point = point;
    if (button == MouseEvent.BUTTON1) {
      dragging = true;
      // The field, not a local, keeps the starting container so up can tell a drag from the board
      // apart from one out of a Box.
      container = getParent();
      origin = getLocation();
      if (container instanceof Box) {
        Entity entity = (Entity) container.getParent();
        Point p = new Point();
        // Sums offsets from this glyph up to and including the Board, so the glyph keeps its
        // apparent place when reparented onto the board.
        convertPoint(p, this);
        entity.remove(this);
        entity.revalidate();
        setLocation(p);
        // Index 0 paints last in Swing, so the dragged glyph is drawn above all others.
        board.add(this, 0);
      } else {
        container.add(this, 0);
        container.repaint();
      }
    }
  }
  
  /**
   * Adds the pointer's move since down to point itself: with this.point (10,10) and point (15,12),
   * the result is (20,14).
   */
  public Point translate(Point point) {
    Point p = new Point(point);
    p.translate(point.x - this.point.x, point.y - this.point.y);
    return p;
  }
  
  public void drag(Point point, int button) {
    if(dragging) {
      Point old = getLocation();
      Point p = new Point(old);
      // this.point stays the press offset inside the glyph, so each step moves the glyph by how
      // far the pointer has left that offset; x and y are then held at 0 or above.
      p.translate(point.x - this.point.x, point.y - this.point.y);
      if (p.x < 0) {
        p.x = 0;
      }
      if (p.y < 0) {
        p.y = 0;
      }
      // Only true when the step is right or down and smaller than the glyph's size.
      if(getBounds().contains(p)) {
    	board.scrollRectToVisible(new Rectangle(point.x, point.y, 1, 1));
      }
      setLocation(p);
      refresh(p, old);
    }
  }
  
  Container container = null;
  
  /**
   * Acts only when a left press is released inside itself while on the board.
   */
  public void up(Point point, int button) {
    dragging = false;
    if(button == MouseEvent.BUTTON1 && contains(point)) {
      Container container = getParent();
      if(container instanceof Board) {
        // Moving the glyph to the end of the board's children lets findComponentAt hit what lies
        // beneath it rather than the glyph.
        board.add(this, -1);
        Point p = new Point(point);
        convertPoint(p, this);
        Component component = board.findComponentAt(p);
        int n = 0;
        // Walks up from the hit component. An Attribute inserts after itself. A Toggle looks 15 px
        // right and inserts at 0 inside a Box, or after that component. The first Entity receives
        // the glyph (ATTACH). Released off the board, where nothing is found, it stays there.
        while(component != null && !(component.equals(this) || component.equals(board))) {
          // Walking up overwrites n, so an outer Attribute or Toggle decides the index over an
          // inner one.
          if(component instanceof Attribute) {
            n = getComponentPosition(component) + 1;
          }
          if(component instanceof Toggle) {
            Point right = new Point(p);
            right.translate(15, 0);
            Component c = board.findComponentAt(right);
            c = c.getParent();
            if(c instanceof Box) {
              n = 0;
            } else {
              n = getComponentPosition(c) + 1;
            }
          }
          if(component instanceof Entity) {
            // container here is the local one, the board, not the field from down.
            Logic.setChange(this, container, Logic.ATTACH);
            add((Entity)component, n);
            return;
          }
          component = component.getParent();
        }
        // If the drag began outside the board it records DETACH. If it began on the board and
        // the glyph moved it records MOVE. Either way the glyph returns to the top.
        if(this.container != null) {
        	if(!this.container.equals(board)) {
        	  Logic.setChange(this, container, Logic.DETACH);
        	} else if(!getLocation().equals(origin)) {
        		Logic.setChange(this, Logic.MOVE);
        	}
        }
        board.add(this, 0);
      }
    }
  }
  
  public void refresh() {
    Point p = getLocation();
    refresh(p, p);
  }
  
  /**
   * Grows one clip over the glyph, the old location, every child and parent, and each relationship
   * line, then repaints it in one call.
   */
  public void refresh(Point p, Point old) {
    Rectangle clip = getBounds();
    clip.add(old);
    board.quickRefresh(board, this, clip);
    for(int i = 0; i < children.size(); i++) {
      Glyph child = (Glyph)children.elementAt(i);
      clip.add(child.getBounds());
      clip.add(refresh(p, child));
    }
    for(int i = 0; i < parents.size(); i++) {
      Glyph parent = (Glyph)parents.elementAt(i);
      clip.add(parent.getBounds());
      clip.add(parent.refresh(parent.getLocation(), this));
    }
    board.repaint(clip.x, clip.y, clip.width, clip.height);
  }
  
  /**
   * Line anchors sit 8 px below each glyph's top, 5 px outside both sides. A glyph at (100,50), 40
   * wide, gets (95,58) and (145,58). The line's bounds grow by 3 px on every side.
   */
  private Rectangle refresh(Point p, Glyph relation) {
    Point p1 = new Point(p);
    p1.translate(-5, 8);
    Point p2 = new Point(p);
    p2.translate(getWidth() + 5, 8);
    Point p3 = new Point(relation.getLocation());
    p3.translate(-5, 8);
    Point p4 = new Point(relation.getLocation());
    p4.translate(relation.getWidth() + 5, 8);
    Rectangle clip = board.addRelationshipLine(this, relation,
        p1, p2, p3, p4, false, 1).getBounds();
    clip.grow(3, 3);
    return clip;
  }
  
  public void click(int button, int count) {
    if (button == MouseEvent.BUTTON3) {
      open();
    }
  }

  protected Point calculateCenter(Component component, boolean inner) {
    return calculateCenter(component, board, inner);
  }

  /**
   * Inner gives view coordinates: -r.x is the scroll offset. Scrolled 200 px in a 600 px viewport
   * with a 100 px component, x = 200 + 300 - 50 = 450. Otherwise it centres on screen from the
   * viewport's screen location.
   */
  protected static Point calculateCenter(Component component, Board board, boolean inner) {
    if(inner) {
      Rectangle r = board.getFront().getScroll().getViewport().getView().getBounds();
      Rectangle viewer = board.getFront().getScroll().getViewport().getBounds();
      return new Point(-r.x + viewer.width/2 - component.getWidth()/2, -r.y + viewer.height/2 - component.getHeight()/2);
    } else {
      Point l = board.getFront().getScroll().getViewport().getLocationOnScreen();
      Rectangle viewer = board.getFront().getScroll().getViewport().getBounds();
      return new Point(l.x - viewer.x + viewer.width/2 - component.getWidth()/2, l.y - viewer.y + viewer.height/2 - component.getHeight()/2);
    }
  }

  public void center() {
    setLocation(calculateCenter(this, true));
  }
  
  /**
   * Adds offsets from component up through the first Board, that Board's own offset included.
   */
  public static void convertPoint(Point point, Component component) {
    do {
      point.x += component.getX();
      point.y += component.getY();
      if (component instanceof Board) {
        break;
      }
      component = component.getParent();
    } while (component != null);
  }
  
  /**
   * Index of c among its parent's components, or -1; c must have a parent.
   */
  public int getComponentPosition(Component c) {
    Container parent = c.getParent();
    Component[] components = parent.getComponents();
    for(int i = 0; i < components.length; i++) {
      if(components[i].equals(c)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Children drop this glyph as a parent but stay in this glyph's own list; parents drop it as a
   * child.
   */
  public void destroy(int level) {
    for(int i = 0; i < children.size(); i++) {
      Glyph child = (Glyph)children.elementAt(i);
      child.removeParent(this);
    }
    // Backwards, since each removeChild also takes that parent out of this glyph's parents.
    for(int i = parents.size() - 1; i >= 0; i--) {
      Glyph parent = (Glyph)parents.elementAt(i);
      parent.removeChild(this);
    }
    // only the top level glyph is taken off the board
    if (level == 0) {
      board.quickRefresh(board, this, new Rectangle(getBounds()));
      board.remove(this);
      board.flush();
    }
    // Runs at every level, not just level 0.
    Logic.remove(this);
  }
}
