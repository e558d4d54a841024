/*
 * Declares onTutorialAction, a single callback for reacting to tutorial actions.
 */
package com.elravo.mmandroid.components.tutorial;

public interface ITutorialAction {

    void onTutorialAction();
}
