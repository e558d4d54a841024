package com.elravo.mmandroid.ui.widgets;

/**
 * Interface for showing special background
 *
 */
public interface BackgroundFeature {
    /**
     * Called to switch the implementing widget to its special background.
     */
    void backgroundFeature();
}
