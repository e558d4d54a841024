/*
 * Mutable RGB color with float channels, plus shared black and white instances.
 */
package com.elravo.mmandroid.graph;

public class FColor
{
	public static final FColor BLACK = new FColor(0.0f, 0.0f, 0.0f);
	public static final FColor WHITE = new FColor(1.0f, 1.0f, 1.0f);

	public float pRed;
	public float pGreen;
	public float pBlue;
			
	public FColor(float pRed, float pGreen, float pBlue) 
	{
		this.pRed = pRed;
		this.pGreen = pGreen;
		this.pBlue = pBlue;
	}
	
}
