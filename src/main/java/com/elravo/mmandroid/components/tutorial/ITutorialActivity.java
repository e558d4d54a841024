/*
 * Declares onTutorialStep, a callback an activity uses to advance the tutorial.
 */
package com.elravo.mmandroid.components.tutorial;

public interface ITutorialActivity {

    void onTutorialStep();
}
