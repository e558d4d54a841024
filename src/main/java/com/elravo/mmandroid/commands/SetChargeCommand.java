/*
 * Declares an empty class with no fields or methods.
 */
package com.elravo.mmandroid.commands;

public class SetChargeCommand {
}
