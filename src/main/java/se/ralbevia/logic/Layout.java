/*
 * Lays out children at their own locations and preferred sizes, optionally snapping them to a grid
 * of their own size. preferred only grows as children are laid out, unless setSize resets it.
 * minimum is rebuilt on each layout with a floor of 10 px in height.
 */
package se.ralbevia.logic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Point;

public class Layout implements LayoutManager2 {

  private Dimension preferred;
  private Dimension minimum;
  private boolean grid;

  public Layout() {
    this(false);
  }

  /**
   * Grid layouts start at 10 by 10, others at 1 by 1.
   */
  public Layout(boolean grid) {
    this.grid = grid;
    int size = 1;
    if(grid) {
      size = 10;
    }
    preferred = new Dimension(size, size);
    minimum = new Dimension(size, size);
  }

  /**
   * In grid mode a new child's location is taken as board coordinates and converted to the
   * parent's.
   */
  public void addLayoutComponent(Component comp, Object constraints) {
    if(grid) {
      Point point = comp.getLocation();
      point = Front.convertPoint(Logic.getBoard(), point, comp.getParent());
      comp.setLocation(point);
    }
  }

  /**
   * Sets the preferred size; later layouts can only enlarge it.
   */
  public void setSize(int width, int height) {
    preferred.width = width;
    preferred.height = height;
  }

  public void addLayoutComponent(String name, Component comp) {
    //Ignored
  }

  public void removeLayoutComponent(Component comp) {
    //Ignored
  }

  public void layoutContainer(Container parent) {
    // A container that is already valid keeps its sizes, so changes take effect only after
    // invalidation.
    if (parent.isValid()) {
      return;
    }
    synchronized (parent.getTreeLock()) {
      minimum = new Dimension();
      int members = parent.getComponentCount();
      for (int i = 0; i < members; i++) {
        Component component = parent.getComponent(i);
        if(grid) {
          place(component);
        }
        scale(component);
      }
      if (minimum.height < 10) {
        minimum.height = 10;
      }
    }
  }

  public Dimension minimumLayoutSize(Container parent) {
    return minimum;
  }

  public Dimension preferredLayoutSize(Container parent) {
    return preferred;
  }

  /**
   * Hidden components keep their size and do not count toward either dimension.
   */
  private void scale(Component component) {
    int x = component.getLocation().x;
    int y = component.getLocation().y;
    int w = component.getPreferredSize().width;
    int h = component.getPreferredSize().height;
    if (component.isVisible()) {
      component.setSize(w, h);
      roof(preferred, x, y, w, h);
      roof(minimum, x, y, w, h);
    }
  }

  /**
   * Raises each side to cover the component's far edge: x 40 plus w 25 lifts a smaller width to
   * 65.
   */
  private void roof(Dimension d, int x, int y, int w, int h) {
    if (d.width < x + w) {
      d.width = x + w;
    }
    if (d.height < y + h) {
      d.height = y + h;
    }
  }

  private void place(Component component) {
    int x = component.getLocation().x;
    int y = component.getLocation().y;
    int w = component.getPreferredSize().width;
    int h = component.getPreferredSize().height;
    if (component.isVisible() && w > 0 && h > 0) {
      component.setSize(w, h);
      // Rounds down to a multiple of the component's size: x 37 with w 10 becomes 30. Zero sizes
      // are skipped, which avoids dividing by zero.
      component.setLocation(x - (x % w), y - (y % h));
    }
  }

  public float getLayoutAlignmentX(Container t) {
    return 0f;
  }

  public float getLayoutAlignmentY(Container t) {
    return 0f;
  }

  public void invalidateLayout(Container t) {
  }

  /**
   * Returns null rather than a size.
   */
  public Dimension maximumLayoutSize(Container t) {
    return null;
  }
}
