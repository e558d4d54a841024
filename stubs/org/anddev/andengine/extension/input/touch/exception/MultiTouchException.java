// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.extension.input.touch.exception;

public class MultiTouchException extends Exception {

	private static final long serialVersionUID = 1L;

	public MultiTouchException() {
	}

	public MultiTouchException(final String pMessage) {
		super(pMessage);
	}
}
