/*
 * A plain mutable holder: its fields are public and nothing checks their sign.
 */
package com.elravo.mmandroid.utils;

/**
 * Integer width and height.
 */
public class Dimension {
	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
