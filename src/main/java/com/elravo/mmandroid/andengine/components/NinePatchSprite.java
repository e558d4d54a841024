/*
 * Builds a stretchable nine-patch image from one texture region: the region is cut into a 3x3 grid
 * of sub-regions, each drawn by its own Sprite kept in parts. Corners keep their size, while
 * setBounds scales the middle column horizontally and the middle row vertically, then lays all
 * nine out again row by row. The sprites are attached as siblings of this entity under its parent,
 * so visibility, alpha, z-index and hit tests are forwarded to them, and position and size are
 * read back from the sprites rather than from the entity itself.
 */
package com.elravo.mmandroid.andengine.components;

import android.util.Log;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TextureRegionFactory;

public class NinePatchSprite extends Entity
{
	/**
	 * Nine sprites in row-major order; parts[i] is cell i+1 of the diagram below, so parts[4] is
	 * the stretchable center.
	 */
	private Sprite [] parts;
	private static final int N = 9;
	
	//     1  2  3
	//     4  5  6
	//     7  8  9
	
	public NinePatchSprite(TextureRegion pTextureRegion)
	{
		parts = new Sprite[N];
        // Default cut gives each corner 10% of the region's width and height.
        loadParts(0, 0, pTextureRegion, 0.1f); 
	}
	
	/**
	 * cutscale is the fraction of width and height given to each corner, so it must stay below 0.5
	 * for the middle strips to keep a positive size.
	 */
	public NinePatchSprite(TextureRegion pTextureRegion, float cutscale)
	{
		parts = new Sprite[N];
		loadParts(0, 0, pTextureRegion, cutscale); 
	}
	
	/**
	 * Cuts by pixels instead: topleftWidth serves both the left and right columns, topleftHeight
	 * the top row and bottomrightHeight the bottom row.
	 */
	public NinePatchSprite(TextureRegion pTextureRegion, int topleftWidth, int topleftHeight,
			int bottomrightHeight)
	{
		parts = new Sprite[N];
		loadParts(pTextureRegion, topleftWidth, topleftHeight, bottomrightHeight); 
	}
	
	/**
	 * Succeeds when the point lies inside any of the nine sprites; the entity's own area is never
	 * consulted.
	 */
	public boolean contains(float pX, float pY)
	{
		for (int i = 0; i < N; i++)
		{
			if (parts[i].contains(pX, pY)) return true;
		}
		
		return false;
	}
	
	@Override
	public void setZIndex(int zIndex)
	{
		for (int i = 0; i < N; i++)
		{
			parts[i].setZIndex(zIndex);
		}
	}
	
	/**
	 * Gives the middle row (parts 3 to 5) z-index -5 and the top and bottom rows 0, so the
	 * stretched middle orders before the edge rows when children are sorted by z-index.
	 */
	public void setZIndex()
	{
		for (int i = 0; i < 3; i++)
		{
			parts[i].setZIndex(0);
		}
		for (int i = 3; i < 6; i++)
		{
			parts[i].setZIndex(-5);
		}
		for (int i = 6; i < 9; i++)
		{
			parts[i].setZIndex(0);
		}
	}
	
	public void setBounds(float pX, float pY, float pWidth, float pHeight)
	{
		float x = pX;
		float y = pY;
		float xscale = 0;
		float yscale = 0;

		// Both side columns are taken as wide as parts[0], which holds for both loaders. Example:
		// corners 10 wide, middle 80, pWidth 200 gives (200 - 20) / 80 = 2.25.
		xscale = pWidth - parts[0].getWidth() * 2;		
		xscale /= parts[1].getWidth();		
		parts[1].setScaleX(xscale);
		parts[4].setScaleX(xscale);
		parts[7].setScaleX(xscale);

		// Top and bottom rows may differ in height, so both are subtracted; with rows 6 and 10, a
		// middle of 16 and pHeight 64 the scale is (64 - 16) / 16 = 3.
		yscale = pHeight - (parts[0].getHeight() + parts[6].getHeight());		
		yscale /= parts[3].getHeight();		
		parts[3].setScaleY(yscale);
		parts[4].setScaleY(yscale);
		parts[5].setScaleY(yscale);
		
		for (int i = 0; i < N; i++)
		{
			// Scaling about the top-left corner keeps each sprite's left and top edges at its
			// position, so the next sprite can follow at x plus the scaled width.
			parts[i].setScaleCenter(0, 0);
			parts[i].setPosition(x, y);	                                     
			// After every third sprite a row is complete: x returns to pX and y drops by the
			// scaled height of that row's last sprite.
			if ((i + 1) % 3 == 0)
			{
				x = pX;
				y += parts[i].getHeightScaled();
			}
			else x+= parts[i].getWidthScaled(); 
		}
	}
	
	/**
	 * Example: a 100x50 region with cutscale 0.1 gives 10x5 corners; cutscale then becomes 0.8,
	 * giving top and bottom strips 80 wide, side strips 40 high and an 80x40 center. The int casts
	 * truncate, so the three widths can add up to less than the region when the products are not
	 * whole.
	 */
	private void loadParts(float pX, float pY, TextureRegion pTextureRegion, float cutscale)
	{
		Sprite part = null;
		TextureRegion partTextureRegion = null;
		float x = pX;
		float y = pY;        
        int index = 0;		
        
        ITexture texture = pTextureRegion.getTexture();
        int width = pTextureRegion.getWidth();
        int height = pTextureRegion.getHeight();
        
        int srcx = pTextureRegion.getTexturePositionX();
        int srcy = pTextureRegion.getTexturePositionY();
        
        Log.d("vvv", "regionWidth="+width + " regionHeight="+height + " regionStartX="+srcx+" regionStartY="+srcy);
        
        //top left
        int w1 = (int) (width * cutscale);
        int h1 = (int) (height * cutscale);        
        
        // cutscale is reused as the share left for the middle strips once both corners are taken.
        cutscale = 1.0f - (2.0f * cutscale);
        
        //top middle
        int w2 = (int) (width * cutscale);
        int h2 = h1;
        
        //left middle
        int w3 = w1;
        int h3 = (int) (height * cutscale);
        
        //center
        int w4 = (int) (width * cutscale);
        int h4 = (int) (height * cutscale);

        TextureRegion [] tr = new TextureRegion[N];                 
        
        //top row
        tr[0] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w1, h1, false);
        // Source x walks across each row and is reset to the region's left edge before the next
        // row, while srcy moves down by the height of the row just cut.
        srcx += w1;
    	
    	tr[1] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w2, h2, false);
    	srcx += w2;
    	
    	tr[2] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w1, h1, false);    
    	
    	//middle row
    	srcx = pTextureRegion.getTexturePositionX();
    	srcy += h1;
    	tr[3] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w3, h3, false);
    	srcx += w3;
    	
    	tr[4] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w4, h4, false);
    	srcx += w4;

    	tr[5] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w3, h3, false);

    	//bottom row
    	srcx = pTextureRegion.getTexturePositionX();
    	srcy += h4;    	
    	tr[6] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w1, h1, false);
    	srcx += w1;
    	
    	tr[7] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w2, h2, false);
    	srcx += w2;
    	
    	tr[8] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w1, h1, false);
        
		// Sprites are placed in grid order at their natural sizes starting at (pX, pY); index and
		// i advance together.
		for (int i = 0; i < N; i++)
		{
			partTextureRegion = tr[index];
			part = new Sprite(x, y, partTextureRegion);	
			parts[index] = part;
			
			index++;
			if (index % 3 == 0)
			{
				x = pX;
				y += part.getHeight();
			}
			else x+= part.getWidth(); 
		}
	}
	
	/**
	 * tl is the width of both side columns, th the top row height and br the bottom row height.
	 * Example: a 64x32 region with tl 8, th 6 and br 10 leaves w = 48 and h = 16.
	 */
	private void loadParts(TextureRegion pTextureRegion, int tl, int th, int br)
	{
		ITexture texture = pTextureRegion.getTexture();
        int width = pTextureRegion.getWidth();
        int height = pTextureRegion.getHeight();
        
        int srcx = pTextureRegion.getTexturePositionX();
        int srcy = pTextureRegion.getTexturePositionY();
        
        int w = width - tl*2;
        int h = height - th - br;
                
        TextureRegion [] tr = new TextureRegion[N];                 
        
        //top row
        tr[0] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, tl, th, false);
        srcx += tl;
    	
    	tr[1] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w, th, false);
    	srcx += w;
    	
    	tr[2] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, tl, th, false);    
    	
    	//middle row
    	srcx = pTextureRegion.getTexturePositionX();
    	srcy += th;
    	tr[3] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, tl, h, false);
    	srcx += tl;
    	
    	tr[4] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w, h, false);
    	srcx += w;

    	tr[5] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, tl, h, false);

    	//bottom row
    	srcx = pTextureRegion.getTexturePositionX();
    	srcy += h;    	       
    	tr[6] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, tl, br, false);
    	srcx += tl;
    	
    	tr[7] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, w, br, false);
    	srcx += w;
    	
    	tr[8] = TextureRegionFactory.extractFromTexture(texture, srcx, srcy, tl, br, false);
            	
		float x = 0;
		float y = 0;        
        int index = 0;		
		for (int i = 0; i < N; i++)
		{
			// This unscaled layout starts at (0, 0); setBounds moves it later.
			parts[i] = new Sprite(x, y, tr[index]);			
			index++;
			if (index % 3 == 0)
			{
				x = 0;
				y += parts[i].getHeight();
			}
			else x+= parts[i].getWidth(); 
		}
	}
	
	@Override
	public void onAttached()
	{
		super.onAttached();
		for (int i = 0; i < N; i++)
		{						
			// The parts go to this entity's parent, not to the entity, so getParent() must already
			// be set here; hasParent keeps a sprite from being attached twice.
			if (!parts[i].hasParent()) getParent().attachChild(parts[i]);
		}
	}
	
	@Override
	public void onDetached()
	{
		super.onDetached();
		for (int i = 0; i < N; i++)
		{						
			// Removes the sibling sprites from whatever holds them, so they leave the scene
			// together with this entity.
			if (parts[i].hasParent()) parts[i].detachSelf();
		}
	}
	
	@Override
	public void setVisible(boolean pVisible)
	{
		super.setVisible(pVisible);
		for (int i = 0; i < N; i++)
		{		
			parts[i].setVisible(pVisible);
		}
	}
	
	@Override
	public void setAlpha(float pAlpha)
	{
		super.setAlpha(pAlpha);
		for (int i = 0; i < N; i++)
		{		
			parts[i].setAlpha(pAlpha);
		}
	}
	
	/**
	 * Position comes from the top-left sprite, not from the entity's own coordinates, which
	 * setBounds never changes.
	 */
	@Override
	public float getX()
	{
		return parts[0].getX();
	}
	
	@Override
	public float getY()
	{
		return parts[0].getY();
	}
	
	public float getRight()
	{
		// Right edge of the top-right sprite, including its scale.
		return parts[2].getX() + parts[2].getWidthScaled();
	}
	
	public float getBottom()
	{
		// All bottom-row sprites share the same y and scaled height, so the bottom-middle one
		// gives the bottom edge.
		return parts[7].getY() + parts[7].getHeightScaled();
	}
	
	public float getCenterY()
	{
		return parts[4].getY() + (parts[4].getHeightScaled() * 0.5f);
	}
	
	public Sprite getPart(int index)
	{
		return parts[index];
	}
	
	public float getWidth()
	{
		// Derived from the outer sprites' edges, so it follows the last setBounds call; bounds
		// (20, 30, 200, 64) give 220 - 20 = 200.
		return getRight() - getX();
	}
	
	public float getHeight()
	{
		return getBottom() - getY();
	}
}
