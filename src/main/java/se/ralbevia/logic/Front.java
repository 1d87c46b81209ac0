/*
 * Captures every mouse event over the board's scroll pane and, while enabled, the Ctrl and Delete
 * keys, then routes them through forward. On a press or click with nothing selected, forward
 * hit-tests the board to pick a Glyph. Later presses, drags, releases and clicks go to that glyph
 * until a release or click clears it. With no selection, dragging pans the scroll pane instead. A
 * right-button release, or any release while Ctrl is held, shards or links the selection. setState
 * shows or hides the component and registers or unregisters it as a key dispatcher, and forward
 * calls setState(false) when the pointer moves out of range.
 */
package se.ralbevia.logic;

import java.applet.Applet;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class Front extends JComponent implements KeyEventDispatcher, MouseListener, MouseMotionListener {
	
  private JFrame frame;  
  private JScrollPane scroll;  
	  
	private Board board;
	private Point point;
  private Logic logic;
  /**
   * True from a Ctrl key press until any key release; while true, forward treats every mouse
   * button as BUTTON3.
   */
  private boolean control;
  /**
   * Glyph that owns the current gesture. It is picked on a press or click when empty and cleared
   * by the release or click that ends the gesture.
   */
  private Glyph selected;
  
  public Front(JFrame frame, JScrollPane scroll, Board board, Logic logic) {
  	this.frame = frame;
  	this.scroll = scroll;
    this.board = board;
    this.logic = logic;
    addMouseListener(this);
    addMouseMotionListener(this);
    point = new Point(10, 10);
  }

  public JScrollPane getScroll() {
    return scroll;
  }
  
  public JFrame getFrame() {
    return frame;
  }
    
  public Logic getLogic() {
    return logic;
  }

  public boolean setFocusable() {
    return true;
  }
  
  public void mouseMoved(MouseEvent e) {
    forward(e);
  }
  
  public void mouseDragged(MouseEvent e) {
    forward(e);
  }
  
  public void mouseClicked(MouseEvent e) {
    forward(e);
  }
  
  public void mouseEntered(MouseEvent e) {
    forward(e);
  }
  
  public void mouseExited(MouseEvent e) {
    forward(e);
  }
  
  public void mousePressed(MouseEvent e) {
    forward(e);
    point = e.getPoint();
  }
  
  public void mouseReleased(MouseEvent e) {
    forward(e);
  }
  
  public boolean dispatchKeyEvent(KeyEvent e) {
    // Delete acts on key release and only while a gesture has a selection; a selected Box stands
    // for its parent glyph, which is destroyed from level 0 so it leaves the board.
    if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getID() == KeyEvent.KEY_RELEASED &&
        selected != null) {
      Glyph _selected = selected;
      if(_selected instanceof Box) {
        _selected = (Glyph)_selected.getParent();
      }
      _selected.destroy(0);
      Logic.setChange(_selected, Logic.DESTROY);
    }
    if (e.getModifiers() == KeyEvent.CTRL_MASK && e.getID() == KeyEvent.KEY_PRESSED) {
      control = true;
    }
    if (e.getID() == KeyEvent.KEY_RELEASED) {
      control = false;
    }
    // Returning false lets every key event continue through normal focus dispatch.
    return false;
  }
  
  public void setState(boolean enabled) {
    setVisible(enabled);
		KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Enabling takes focus and starts receiving key events; disabling stops them, so Ctrl and
		// Delete only work while the component is shown.
		if(enabled) {
	    requestFocus();
	    focus.addKeyEventDispatcher(this);
	  } else {
	    focus.removeKeyEventDispatcher(this);
	  }
  }

  private void forward(MouseEvent e) {
    int button = e.getButton();
    if(control) {
      button = MouseEvent.BUTTON3;
    }
		// This local point shadows the field, so the point passed to down and drag below is the
		// scroll-adjusted one.
		Point point = e.getPoint();
    Rectangle view = scroll.getViewport().getView().getBounds();
    // When the view is scrolled its bounds have negative x and y, so this adds the scroll offset;
    // at 30 px scrolled down, view.y is -30 and y grows by 30.
    point.translate(-view.x, -view.y);
    Point container = convertPoint(this, point, frame.getContentPane());
    // With nothing selected the limit is the visible viewport extent plus the scroll offset.
    // During a gesture it is the whole view, so a drag can reach past the visible area without
    // disabling the component.
    int width = selected == null ? scroll.getViewport().getWidth() - view.x : view.width;
    int height = selected == null ? scroll.getViewport().getHeight() - view.y : view.height;
    if(e.getID() == MouseEvent.MOUSE_MOVED && (container.x < 0 || container.y < 0 ||
        container.x > width || container.y > height)) {
      setState(false);
    } else if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_DRAGGED ||
        e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_CLICKED ||
        e.getID() == MouseEvent.MOUSE_MOVED) {
      if (e.getID() == MouseEvent.MOUSE_MOVED && (container.x < -view.x ||
          container.y < -view.y)) {
        setState(false);
      } else {
        // Only certain hits start a selection: a label selects its parent glyph, a Toggle or grid
        // Box selects itself, and any other component leaves the selection empty.
        if (selected == null && (e.getID() == MouseEvent.MOUSE_PRESSED ||
            e.getID() == MouseEvent.MOUSE_CLICKED)) {
          Component c = board.findComponentAt(container);
          if(c instanceof Board) {
            selected = null;
          } else if (c instanceof JLabel) {
            selected = (Glyph)c.getParent();
          } else if (c instanceof Toggle) {
            selected = (Glyph)c;
          } else if(c instanceof Box && ((Box)c).isGrid()) {
            selected = (Glyph)c;
          }
        }
        if (e.getID() == MouseEvent.MOUSE_RELEASED) {
          if (container.x < -view.x || container.y < -view.y) {
            setState(false);
          }
          // Right-button release, or any release with Ctrl held. Over empty board it places a
          // shard at the pointer (SHARD). Over a grid Box not owning the selection it shards
          // into that grid. Otherwise it toggles a link (LINK). Without a selection it does
          // nothing.
          if(button == MouseEvent.BUTTON3) {
            Component c = board.findComponentAt(container);
            Glyph link = null;
            Glyph _selected = selected;
            // A null hit or a Board hit leaves link null, which leads to the shard-on-board
            // branch.
            if(c != null) {
              if (c instanceof JLabel) {
                link = (Glyph)c.getParent();
              } else if(c instanceof Board) {
                link = null;
              } else {
                link = (Glyph)c;
              }
            }
            if(_selected instanceof Box) {
              _selected = (Glyph)_selected.getParent();
            }
            if(link == null && _selected != null) {
            // shard here
              Glyph clone = _selected.shard();
              clone.setLocation(container);
              board.add(clone);
              board.repaint();
              Logic.setChange(clone, Logic.SHARD);
            } else if (_selected != null) {
              Glyph _link = link;
              // The link target is resolved to its owning glyph so the self-check and the link
              // toggle compare whole glyphs.
              if(_link instanceof Box || _link instanceof Toggle) {
                _link = (Glyph)_link.getParent();
              }
              // Checking _link against _selected keeps a glyph from sharding into its own grid.
              if(link instanceof Box && ((Box)link).isGrid() && _link != _selected) {
                // shard in grid here
                Glyph clone = _selected.shard();
                clone.setLocation(container);
                link.add(clone);
                board.validate();
                board.repaint(link);
                Logic.setChange(clone, Logic.SHARD);
              } else if(_link != _selected) {
                // Releasing again over an already linked glyph removes the link in either
                // direction, so repeated right-releases toggle it.
                if(_link.isLinked(_selected)) {
                  _link.removeLink(_selected);
                } else {
                  _selected.addChild(_link, true);
                }
                Logic.setChange(_selected, Logic.LINK);
              }
            }
          }
        }
        if (selected != null) {
          switch(e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
              selected.down(convertPoint(this, point, selected), button);
              break;
            case MouseEvent.MOUSE_DRAGGED:
              selected.drag(convertPoint(this, point, selected), button);
              break;
            case MouseEvent.MOUSE_RELEASED:
              selected.up(convertPoint(this, e.getPoint(), selected), button);
              // Clearing here makes the next press hit-test afresh.
              selected = null;
              break;
            case MouseEvent.MOUSE_CLICKED:
              Glyph _selected = selected;
              // Cleared before click runs, so anything click opens starts with no selection.
              selected = null;
              _selected.click(button, e.getClickCount());
              break;
          }
        } else {
          // Dragging empty board pans. The viewport's paint flag is off between press and release.
          switch(e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
              p = e.getPoint();
              ((Logic.View)scroll.getViewport()).setPaint(false);
              break;
            case MouseEvent.MOUSE_RELEASED:
              ((Logic.View)scroll.getViewport()).setPaint(true);
              break;
            case MouseEvent.MOUSE_DRAGGED:              
              // Negating the drag delta scrolls against the pointer: dragging 20 px right gives x
              // = -20 and moves the horizontal bar back by 20, so the content follows the hand.
              int x = e.getX() - p.x;
              int y = e.getY() - p.y;
              x *= -1;
              y *= -1;
              scroll.getHorizontalScrollBar().setValue(scroll.getHorizontalScrollBar().getValue()+x);
              scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getValue()+y);
              p = e.getPoint();
              break;
          }
        }
      }
    }
  }

  /**
   * Last pointer position while panning, set on press and advanced on each drag step.
   */
  private Point p;

  /**
   * Sums offsets up the source's parent chain, then subtracts them up the destination's chain,
   * giving the point relative to destination; the argument point is not changed.
   */
  public static Point convertPoint(Component source, Point point, Component destination) {
    Point p = new Point(point);
    convertPointToScreen(p, source);
    convertPointFromScreen(p, destination);
    return p;
  }
  
  /**
   * Each walk includes the Window or Applet's own x and y and then stops, so for two components in
   * one window those offsets cancel.
   */
  public static void convertPointToScreen(Point p, Component c) {
  	do {
  		p.x += c.getX();
  		p.y += c.getY();
  		if(c instanceof Window || c instanceof Applet) {
        break;
      }
      c = c.getParent();
    } while(c != null);
  }
  
  public static void convertPointFromScreen(Point p, Component c) {
    do {
      p.x -= c.getX();
      p.y -= c.getY();
      if(c instanceof Window || c instanceof Applet) {
        break;
      }
      c = c.getParent();
    } while(c != null);
  }
}
