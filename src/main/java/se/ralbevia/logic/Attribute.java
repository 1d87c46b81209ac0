/*
 * Models one typed XML attribute as a board glyph, keeping its name, type code, raw value bytes
 * and comment in fields and showing them on a bold JLabel. setValue redraws the label through
 * setLabel, which colours it by type and, for IMAGE bytes that decode, shows a picture instead of
 * text. getBase64Value and setBase64Value convert between the bytes and the text form used by the
 * modal Editor dialog and by write. write prints one escaped XML line with id, type, comment and,
 * where needed, coordinates. Editor.apply compares each dialog field with the attribute, reports
 * each change to Logic.setChange before applying it, then closes the dialog.
 */
package se.ralbevia.logic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Attribute element of XML.
 */
public class Attribute extends Glyph {
    // Types
    public static final int TEXT = 0;
    /**
     * Each type code is also the index of its BoxLabel in types and of the combo-box row the
     * Editor selects, so the order of codes and labels must stay the same.
     */
    public static final int LONG = 1;
    public static final int INTEGER = 2;
    public static final int SHORT = 3;
    public static final int BYTE = 4;
    public static final int BOOLEAN = 5;
    public static final int DATA = 6;
    public static final int DOUBLE = 7;
    public static final int IMAGE = 8;

    // Labels
    public static final Object[] types = {
        new BoxLabel(new Color(255 << 16 | 153 << 8 | 0), "Text"),
        new BoxLabel(new Color(153 << 8 | 255), "Long"),
        new BoxLabel(new Color(255 << 16 | 0 << 8 | 153), "Integer"),
        new BoxLabel(new Color(153 << 16 | 0 << 8 | 255), "Short"),
        new BoxLabel(new Color(204 << 16 | 204 << 8 | 204), "Byte"),
        new BoxLabel(new Color(153 << 16 | 153 << 8 | 153), "Boolean"),
        new BoxLabel(new Color(102 << 16 | 102 << 8 | 102), "Data"),
        new BoxLabel(new Color(153 << 16 | 204 << 8 | 0), "Double"),
        new BoxLabel(new Color(0 << 16 | 0 << 8 | 0), "Image")
    };

    // Properties
    protected String name;
    /**
     * setType stores any int unchecked; for a code with no case, setLabel leaves the label colour
     * as it was.
     */
    protected int type;
    /**
     * Both null and a zero-length array count as an empty value in setLabel and getBase64Value.
     */
    protected byte[] value;
    protected String comment;
    /**
     * Added as a child in the constructor and refreshed only through setLabel.
     */
    protected JLabel label;

    /**
     * Name and comment start as empty strings rather than null, so the Editor's equals checks work
     * before any setComment. Neither setName nor setType refreshes the label, so it stays blank
     * until setValue or setLabel runs.
     */
    public Attribute(int id, String name, int type) {
        super(id);
        this.name = "";
        this.comment = "";
        label = new JLabel();
        // Derives a bold font of the label's own family and size.
        label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
        add(label);
        setName(name);
        setType(type);
    }

    public void setIcon(Icon icon) {
        label.setIcon(icon);
    }

    /**
     * Each colour matches the swatch of the same entry in types; TEXT, for example, is red 255,
     * green 153, blue 0. When IMAGE bytes cannot be read, the label keeps the text or icon it
     * already had.
     */
    public void setLabel() {
        switch (type) {
            case TEXT:
                label.setForeground(new Color(255 << 16 | 153 << 8 | 0));
                break;
            case LONG:
                label.setForeground(new Color(153 << 8 | 255));
                break;
            case INTEGER:
                label.setForeground(new Color(255 << 16 | 0 << 8 | 153));
                break;
            case SHORT:
                label.setForeground(new Color(153 << 16 | 0 << 8 | 255));
                break;
            case BYTE:
                label.setForeground(new Color(204 << 16 | 204 << 8 | 204));
                break;
            case BOOLEAN:
                label.setForeground(new Color(153 << 16 | 153 << 8 | 153));
                break;
            case DATA:
                label.setForeground(new Color(102 << 16 | 102 << 8 | 102));
                break;
            case DOUBLE:
                label.setForeground(new Color(153 << 16 | 204 << 8 | 0));
                break;
            case IMAGE:
                label.setForeground(new Color(0 << 16 | 0 << 8 | 0));
                break;
        }
        if (type == IMAGE && value != null) {
            try {
                // ImageIO.read returns null when no installed reader recognises the bytes, and the
                // null check below handles that case.
                Image image = ImageIO.read(new ByteArrayInputStream(value));
                if (image != null) {
                    Icon icon = new ImageIcon(image);
                    label.setIcon(icon);
                    // The text is cleared so that only the picture shows.
                    label.setText("");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            // Null or empty value shows the name alone. Otherwise the bytes are shown as text in
            // the platform default charset, with no picture.
            label.setIcon(null);
            label.setText(name + (value == null || value.length == 0 ? "" : " " + new String(getValue())));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored array itself, so a change made through it is not shown until the label is
     * redrawn.
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * DATA and IMAGE values go through Base64.encode, and every other type is read as text in the
     * platform default charset. In both branches, null or empty bytes give the empty string.
     */
    public String getBase64Value() {
        return isType(DATA) || isType(IMAGE)?(value == null || value.length == 0?"":Base64.encode(value)):(value == null || value.length == 0?"":new String(value));
    }

    /**
     * Stores the array as given and redraws the label at once for the current type.
     */
    public void setValue(byte[] value) {
        this.value = value;
        setLabel();
    }

    /**
     * Works as the inverse of getBase64Value and picks its branch from the current type, so the
     * type must be set before the text is passed in. A null argument throws in the text branch
     * when getBytes is called.
     */
    public void setBase64Value(String value) {
        if (isType(DATA) || isType(IMAGE)) {
            setValue(Base64.decode(value));
        } else {
            setValue(value.getBytes());
        }
    }

    public int getType() {
        return type;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The Editor is modal, so its constructor blocks in setVisible until the dialog is disposed.
     */
    public void open() {
        new Editor(this);
    }

    public void close(Window editor) {
        editor.dispose();
    }

    /**
     * node="0" marks an attribute; Entity writes node="1". Because an attribute has no children to
     * number, it returns the id it was given. For example, id 7 at depth 3 with text "red" writes
     * <color id="7" node="0" type="0">red</color>.
     */
    public int write(PrintStream out, int tabs, int id) {
        setId(id);
        out.print(indent(tabs) + "<" + getName() + " id=\"" + getId() + "\" node=\"0\" type=\"" + type + "\"");
        if (comment != null && comment.length() > 0) {
            // Newlines become $ so that the element stays on one output line.
            out.print(" comment=\"" + escape(getComment()).replace('\n', '$') + "\"");
        }
        // The check short-circuits, so at depth 2 the parent is not cast. At any other depth, the
        // parent must be a Box.
        if (tabs == 2 || ((Box)getParent()).isGrid()) {
            out.print(" x=\"" + getX() + "\" y=\"" + getY() + "\"");
        }
        out.println(">" + escape(getBase64Value()) + "</" + getName() + ">");
        return id;
    }

    /**
     * Writes the characters that XML markup reserves as entities, so any value or comment reads
     * back as it was.
     */
    private static String escape(String text) {
        // The & is replaced first; doing it later would turn the & of an inserted &lt; into
        // &amp;lt;.
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    /**
     * The copy comes from Logic.createAttribute and shares this value array instead of copying it.
     * The comment is not carried over.
     */
    public Glyph shard() {
        Attribute attribute = Logic.createAttribute();
        attribute.setName(getName());
        attribute.setType(getType());
        // setType runs first so that the setLabel inside setValue draws the label for the copied
        // type.
        attribute.setValue(getValue());
        return attribute;
    }

    /**
     * Modal dialog with rows for name, value and type, a comment area, and Apply and Cancel
     * buttons; the constructor builds and shows it.
     */
    class Editor extends JDialog implements ActionListener, KeyListener {
        private Attribute attribute;
        private JTextField name;
        private JComboBox type;
        private JTextField value;
        private JTextArea comment;
        private JButton apply;
        private JButton cancel;

        public Editor(Attribute attr) {
            // The dialog's owner is the front's frame, reached through the attribute's board, so
            // the attribute must already have a board.
            super(attr.getBoard().getFront().getFrame(), "Attribute", true);
            getContentPane().setLayout(new GridBagLayout());
            setResizable(false);

            attribute = attr;

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(5, 5, 0, 5);
            c.weightx = 0;
            c.weighty = 0;

            // First row.

            Glyph.setLayout(c, 1, 1);
            add(new Label("Name"), c);

            name = new JTextField(10);
            name.setText(attr.getName());
            name.addActionListener(this);
            name.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    name.selectAll();
                }
            });
            Glyph.setLayout(c, 2, 1);
            add(name, c);

            // Middle rows.

            Glyph.setLayout(c, 1, 2);
            add(new Label("Value"), c);

            value = new JTextField(10);
            // For DATA and IMAGE the field shows the encoded text, which is decoded again on
            // apply.
            value.setText(attr.getBase64Value());
            value.addActionListener(this);
            value.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    value.selectAll();
                }
            });
            Glyph.setLayout(c, 2, 2);
            add(value, c);
            
            Glyph.setLayout(c, 1, 3);
            add(new Label("Type"), c);

            type = new JComboBox(types);
            type.setRenderer(new BoxRenderer());
            // A type code outside the list leaves the combo on its default first row, so Apply
            // would then set the type to TEXT.
            if (attr.getType() < types.length) {
                type.setSelectedIndex(attr.getType());
            }
            type.addActionListener(this);
            type.addKeyListener(this);
            Glyph.setLayout(c, 2, 3);
            add(type, c);

            comment = new JTextArea(attr.getComment());
            comment.setBounds(0, 0, 100, 50);
            comment.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    comment.selectAll();
                }
            });
            Scroll cs = new Scroll();
            cs.getViewport().add(comment);

            // REMAINDER stays set in c, so the comment area and both buttons below it each span
            // the whole row.
            c.gridwidth = GridBagConstraints.REMAINDER;
            Glyph.setLayout(c, 1, 4);
            add(cs, c);

            // Last row.

            apply = new JButton("Apply");
            apply.addActionListener(this);
            apply.addKeyListener(this);
            Glyph.setLayout(c, 1, 5);
            add(apply, c);

            cancel = new JButton("Cancel");
            cancel.addActionListener(this);
            cancel.addKeyListener(this);
            // Only the last button gets a bottom inset, which leaves a margin under the dialog's
            // content.
            c.insets = new Insets(5, 5, 5, 5);
            Glyph.setLayout(c, 1, 6);
            add(cancel, c);

            validate();
            pack();

            setLocation(calculateCenter(this, false));

            setVisible(true);
        }

        /**
         * The constraints go to the content pane's GridBagLayout before the add. The layout keeps
         * its own copy, so the caller can change c for the next component.
         */
        public Component add(Component component, GridBagConstraints con) {
            ((GridBagLayout)getContentPane().getLayout()).setConstraints(component, con);
            return getContentPane().add(component);
        }

        /**
         * A changed name must be non-empty and contain only letters, underscore and hyphen. If it
         * fails, a warning shows, nothing is applied and the dialog stays open. The value is
         * applied before the type, so setBase64Value reads it by the type the attribute had when
         * the dialog opened.
         */
        private void apply() {
            if (!attribute.getName().equals(name.getText())) {
                if (name.getText().length() <= 0) {
                    getBoard().getFront().getLogic().warn("Sorry !?", "XML needs tags to have a name.");
                    return;
                }
                // For example, "x_y" passes, but "a b" is rejected because of the space.
                if (!name.getText().matches("[a-zA-Z_-]*")) {
                    getBoard().getFront().getLogic().warn("Ahem ...", "Names can only contain alpha numeric or _ and - characters.");
                    return;
                }
                Logic.setChange(attribute, Logic.NAME);
                attribute.setName(name.getText());
            }
            if (!attribute.getBase64Value().equals(value.getText())) {
                Logic.setChange(attribute, Logic.VALUE);
                attribute.setBase64Value(value.getText());
            }
            if (attribute.getType() != type.getSelectedIndex()) {
                Logic.setChange(attribute, Logic.TYPE);
                attribute.setType(type.getSelectedIndex());
            }
            if (!attribute.getComment().equals(comment.getText())) {
                Logic.setChange(attribute, Logic.COMMENT);
                attribute.setComment(comment.getText());
            }
            attribute.close(this);
            // This calls the enclosing attribute's setLabel, so a changed type or value is
            // redrawn.
            setLabel();
        }

        /**
         * Pressing Enter in the name or value field fires an action and applies; the combo's own
         * action events match none of the branches.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == apply || e.getSource() == name || e.getSource() == value) {
                apply();
            } else if (e.getSource() == cancel) {
                attribute.close(this);
            }
        }

        public void keyPressed(KeyEvent e) {
        }
        
        public void keyReleased(KeyEvent e) {
        }
        
        /**
         * Any key typed while Apply or the type combo has focus applies the dialog, and any key
         * typed on Cancel closes it.
         */
        public void keyTyped(KeyEvent e) {
            if (e.getSource() == apply || e.getSource() == type) {
                apply();
            } else if (e.getSource() == cancel) {
                attribute.close(this);
            }
        }
    }
    
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * A preferred width of zero and height of 50 make the fill setting size the comment pane from
     * the dialog's row width instead of from the text.
     */
    public static class Scroll extends JScrollPane {

        public Dimension getPreferredSize() {
            return new Dimension(0, 50);
        }
    }
}
