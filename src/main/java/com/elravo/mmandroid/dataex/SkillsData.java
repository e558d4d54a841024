/*
 * Holds fixed integer skill ids for energy and maximum energy.
 */
package com.elravo.mmandroid.dataex;

public class SkillsData {
	public static final int ENERGY = 52;
	public static final int ENERGY_MAX = 53;
}
