/*
 * Dialog callbacks, one when a step becomes visible and one carrying a TutorialParams.Class.
 */
package com.elravo.mmandroid.components.tutorial;

public interface ITutorialDialog {

    void onTutorialStepVisible();

    void onTutorialStepUpdate(TutorialParams.Class classDialog);
}
