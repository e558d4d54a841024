package com.elravo.mmandroid.components.params;

/**
 * Shared params object:
 * some popUp dialogs can get this params obj in input
 */
public class DialogInputParams {
    
    /**
     * Click handler with no arguments, shared by dialog parameter objects.
     */
    public static interface DialogCallback {
        public void onClick();
    }
    
    public String title;
    public String descr;
}
