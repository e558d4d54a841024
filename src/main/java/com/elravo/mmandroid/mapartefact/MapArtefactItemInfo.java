/*
 * Plain data holder for one map object clip; MapArtefactItem reads its ground flag, position and
 * clip size.
 */
package com.elravo.mmandroid.mapartefact;

public class MapArtefactItemInfo {
    public boolean ground;
    public float x;
    public float y;
    public int rotate;

    public int atlas_height;
    public int clip_height;
    public int atlas_width;
    public int clip_width;

    public String code;
    public String fileName;
}
