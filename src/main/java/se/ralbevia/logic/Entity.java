/*
 * Models an XML element as a glyph with a toggle, a head row holding its bold coloured name and a
 * body Box for child glyphs. add and remove go to the body, and each validate shows or hides the
 * body to match the toggle. write prints the element with node 1 and its open state, then each
 * body child one tab deeper with consecutive ids, and returns the last id used. writeRelations,
 * shard and destroy walk the body's children in the same way. Choosing MAP switches the body to a
 * grid Layout, and the modal Editor changes name and type.
 */
package se.ralbevia.logic;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.PrintStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Entity element of XML.
 */
public class Entity extends Glyph {
    // Types
    public static final int ELEMENT = 0;
    /**
     * These codes index types and the Editor's combo box, so the two must keep the same order.
     */
    public static final int RELATION = 1;
    public static final int PACKET = 2;
    public static final int MAP = 3;

    // Labels
    public static final Object[] types = {
        new BoxLabel(new Color(255 << 16), "Element"),
        new BoxLabel(new Color(51 << 16 | 153 << 8 | 51), "Relation"),
        new BoxLabel(new Color(51 << 16 | 102 << 8 | 153), "Packet"),
        new BoxLabel(new Color(0 << 16), "Map")
    };

    // Properties
    protected String name;
    protected int type;
    protected Toggle toggle;
    protected JLabel label;
    /**
     * Holds the child glyphs; every body component is cast to Glyph in write, shard,
     * writeRelations and destroy.
     */
    private Box body;

    /**
     * type starts at its default of 0, ELEMENT. setName can run before body exists because
     * setLabel touches only the label.
     */
    public Entity(int id, String name) {
        super(id);
        label = new JLabel();
        label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
        toggle = new Toggle(this);
        setName(name);

        // Default.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        setLayout(gridbag);

        // First row. Name.
        setLayout(c, 0, 1, 1, 2);
        gridbag.setConstraints(toggle, c);
        // super.add is used here because this class's add would hand the toggle to body, which
        // does not exist yet. The same holds for head and body below.
        super.add(toggle);

        Box head = new Box(true);

        head.setName("head");
        head.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));

        body = new Box(false);
        body.setName("body");
        body.setLayout(new BoxLayout(body, BoxLayout.PAGE_AXIS));

        setLayout(c, 1, 0, 0, 1);
        gridbag.setConstraints(head, c);
        // Head and body are given the same constraint values.
        gridbag.setConstraints(body, c);

        super.add(head);
        super.add(body);

        head.add(label);
    }
    
    public void setOpen(boolean open) {
        toggle.setOpen(open);
    }

    /**
     * Runs on every layout pass, so the body's visibility is reset to the toggle's state each
     * time.
     */
    public void validate() {
        if (toggle.isOpen()) {
           body.setVisible(true);
        } else {
           body.setVisible(false);
        }
    }

    /**
     * Flips the body's visibility without changing the toggle's state and returns whether the body
     * is now shown.
     */
    public boolean toggle() {
        if (body.isVisible()) {
            body.setVisible(false);
            return false;
        } else {
            body.setVisible(true);
            return true;
        }
    }

    /**
     * Shows the body but leaves the toggle as it is, so a later validate with the toggle closed
     * hides the body again. The indexed add below also opens the toggle.
     */
    public Component add(Component c) {
        body.setVisible(true);
        return body.add(c);
    }

    public Component add(Component c, int i) {
        body.setVisible(true);
        toggle.setOpen(true);
        return body.add(c, i);
    }

    public void remove(Component c) {
        body.remove(c);
    }

    /**
     * Uses the same colours as the swatches in types.
     */
    public void setLabel() {
        switch (type) {
            case ELEMENT:
                label.setForeground(new Color(255 << 16));
                break;
            case RELATION:
                label.setForeground(new Color(51 << 16 | 153 << 8 | 51));
                break;
            case PACKET:
                label.setForeground(new Color(51 << 16 | 102 << 8 | 153));
                break;
            case MAP:
                label.setForeground(new Color(0 << 16));
                break;
        }
        label.setText(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        setLabel();
    }

    public int getType() {
        return type;
    }

    /**
     * Only MAP installs a new layout, which Box.setLayout marks as a grid; any other code leaves
     * the body's current layout in place.
     */
    public void setType(int type) {
        this.type = type;
        if (type == MAP) {
            body.setLayout(new Layout(true));
            body.revalidate();
        }
        setLabel();
    }

    public void open() {
        new Editor(this);
    }

    public void close(Window editor) {
        editor.dispose();
    }

    /**
     * For example, with id 5 and two attribute children, the entity takes id 5, the children get 6
     * and 7, and it returns 7. A nested entity returns its last id, so numbering carries on after
     * it.
     */
    public int write(PrintStream out, int tabs, int id) {
        setId(id);
        out.print(indent(tabs) + "<" + getName() + " id=\"" + getId() + "\" node=\"1\" type=\"" + type + "\" open=\"" + toggle.isOpen() + "\"");
        // Coordinates are written at depth 2 or inside a grid Box, as for an attribute.
        if (tabs == 2 || ((Box)getParent()).isGrid()) {
            out.print(" x=\"" + getX() + "\" y=\"" + getY() + "\"");
        } 
        out.println(">");
        Component[] components = body.getComponents();
        for (int i = 0; i < components.length; ++i) {
            Glyph glyph = (Glyph)components[i];
            id = glyph.write(out, tabs + 1, ++id);
        }
        out.println(indent(tabs) + "</" + getName() + ">");
        return id;
    }

    /**
     * Writes the links of the glyphs in the body after its own, so a nested glyph keeps its links.
     */
    public void writeRelations(PrintStream out, int indent) {
        // Every child gets the same indent rather than a deeper one.
        super.writeRelations(out, indent);
        Component[] components = body.getComponents();
        for (int i = 0; i < components.length; i++) {
            ((Glyph)components[i]).writeRelations(out, indent);
        }
    }

    /**
     * Makes a deep copy: each body child is sharded and added to the copy, which also makes the
     * copy's body visible. The type is set after the name, so a MAP copy gets its grid layout
     * before its children are added.
     */
    public Glyph shard() {
        Entity entity = Logic.createEntity();
        entity.setName(getName());
        entity.setType(getType());
        Component[] components = body.getComponents();
        for (int i = 0; i < components.length; i++) {
            Glyph glyph = ((Glyph)components[i]).shard();
            entity.add(glyph);
        }
        return entity;
    }

    /**
     * This glyph is destroyed first, then its children, with the depth growing by one at each
     * level.
     */
    public void destroy(int depth) {
        super.destroy(depth);
        Component[] components = body.getComponents();
        for (int i = 0; i < components.length; i++) {
            ((Glyph)components[i]).destroy(depth + 1);
        }
    }

    /**
     * Modal dialog for name and type with Apply and Cancel; the constructor builds and shows it.
     */
    class Editor extends JDialog implements ActionListener, KeyListener {
        private Entity entity;
        private JTextField name;
        private JComboBox type;
        private JButton apply;
        private JButton cancel;

        public Editor(Entity ent) {
            super(ent.getBoard().getFront().getFrame(), "Entity", true);
            getContentPane().setLayout(new GridBagLayout());
            setResizable(false);
            
            entity = ent;
            
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(5, 5, 0, 5);
            c.weightx = 0;
            c.weighty = 0;

            // First row.

            Glyph.setLayout(c, 1, 1);
            add(new Label("Name"), c);

            name = new JTextField(10);
            name.setText(ent.getName());
            name.addActionListener(this);
            name.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    name.selectAll();
                }
            });
            Glyph.setLayout(c, 2, 1);
            add(name, c);

            // Second row.

            Glyph.setLayout(c, 1, 2);
            add(new Label("Type"), c);

            type = new JComboBox(types);
            type.setRenderer(new BoxRenderer());
            // A code outside the list leaves the combo on its first row, ELEMENT.
            if (ent.getType() < types.length) {
                type.setSelectedIndex(ent.getType());
            }
            type.addActionListener(this);
            type.addKeyListener(this);
            Glyph.setLayout(c, 2, 2);
            add(type, c);
            
            apply = new JButton("Apply");
            apply.addActionListener(this);
            apply.addKeyListener(this);
            c.gridwidth = GridBagConstraints.REMAINDER;
            Glyph.setLayout(c, 1, 3);
            add(apply, c);

            cancel = new JButton("Cancel");
            cancel.addActionListener(this);
            cancel.addKeyListener(this);
            c.insets = new Insets(5, 5, 5, 5);
            Glyph.setLayout(c, 1, 4);
            add(cancel, c);

            validate();
            pack();

            setLocation(calculateCenter(this, false));

            setVisible(true);
        }

        public Component add(Component component, GridBagConstraints con) {
            ((GridBagLayout)getContentPane().getLayout()).setConstraints(component, con);
            return getContentPane().add(component);
        }

        /**
         * Sends a plain add to the content pane, as the constrained add above does.
         */
        public Component add(Component c) {
            return getContentPane().add(c);
        }

        /**
         * Uses the same name check as the attribute editor, with a warning and no changes on
         * failure. Here each setter runs before Logic.setChange is called.
         */
        private void apply() {
            if (!entity.getName().equals(name.getText())) {
                if (name.getText().length() <= 0) {
                    getBoard().getFront().getLogic().warn("Sorry !?", "XML needs tags to have a name.");
                    return;
                }
                if (!name.getText().matches("[a-zA-Z_-]*")) {
                    getBoard().getFront().getLogic().warn("Ahem ...", "Names can only contain alpha numeric or _ and - characters.");
                    return;
                }
                entity.setName(name.getText());
                Logic.setChange(entity, Logic.NAME);
            }
            if (entity.getType() != type.getSelectedIndex()) {
                entity.setType(type.getSelectedIndex());
                Logic.setChange(entity, Logic.TYPE);
            }
            entity.close(this);
            // This is the enclosing entity's setLabel, which recolours the label after a type
            // change.
            setLabel();
        }

        /**
         * The two checks are independent, but one event source can match at most one of them.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == apply || e.getSource() == name) {
                apply();
            }
            if (e.getSource() == cancel) {
                entity.close(this);
            }
        }

        public void keyPressed(KeyEvent e) {
        }
        
        public void keyReleased(KeyEvent e) {
        }
        
        public void keyTyped(KeyEvent e) {
            if (e.getSource() == apply || e.getSource() == type) {
                apply();
            } else if (e.getSource() == cancel) {
                entity.close(this);
            }
        }
    }
}
