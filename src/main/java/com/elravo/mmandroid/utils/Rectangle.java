package com.elravo.mmandroid.utils;

import android.graphics.Point;

/**
 * Integer rectangle given by its top-left corner and its size.
 */
public class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * The left and top edges are inside, the right and bottom edges are not.
	 */
	public boolean hasPoint(Point point) {
		return point.x >= x && point.x < x + width && point.y >= y && point.y < y + height;
	}
}
