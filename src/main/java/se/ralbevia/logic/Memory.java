/*
 * Holds one recorded change: a type code, the glyph involved, and optionally an origin point,
 * another container and a string value.
 */
package se.ralbevia.logic;

import java.awt.Container;
import java.awt.Point;

public class Memory {

	private int type;
	private Point origin;
	private Glyph glyph;
	private Container other;
	private String value;
	
	/**
	 * Only type and glyph are set here; origin, other and value stay null until their setters run.
	 */
	public Memory(int type, Glyph glyph) {
		this.type = type;
		this.glyph = glyph;
	}
	
	public Point getOrigin() {
		return origin;
	}
	
	public void setOrigin(Point origin) {
		this.origin = origin;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public Glyph getGlyph() {
		return glyph;
	}

	public void setGlyph(Glyph glyph) {
		this.glyph = glyph;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Container getOther() {
		return other;
	}

	public void setOther(Container other) {
		this.other = other;
	}
}
