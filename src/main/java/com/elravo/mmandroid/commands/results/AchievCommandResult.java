/*
 * Command result that carries the list of achieved integer ids; the list starts empty.
 */
package com.elravo.mmandroid.commands.results;

import java.util.ArrayList;

public class AchievCommandResult extends BaseCommandResult {
	public ArrayList<Integer> achieved = new ArrayList<Integer>();
}
