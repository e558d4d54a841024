/*
 * Groups six string constants: a currency code and the keys for money categories and flows.
 */
package com.elravo.mmandroid.integration;

public class GIStatConstants {
	public static final String CURRENCY_GJ = "JAR";
	public static final String MONEY_INGAME = "money1";
	public static final String MONEY_PREMIUM = "money2";
	public static final String REAL_PAYMENT = "money_payment";
	public static final String REAL_PAYMENT_GJ = "money_payment_gj";
	public static final String MONEY_FLOW = "money_flow";

}
