package com.elravo.fzmobile;

/**
 * The bundle served while the GI center has nothing in its cache: a zip (in Base64) of one
 * "bundle v1.0" file holding a placeholder start page under /gic4/. The favicon is a plain 16x16
 * PNG.
 */
public class EmbeddedBundleData {

	public static String bundle() {
		return "UEsDBBQAAAAIALVIkF3v0dvQyQAAAAcBAAAGAAAAYnVuZGxlTY8xb8MgFIT9U6ijjg409VBh4iWJqk7J0KUjhmeCggHBS5X84P6PmrqVesMNJ7133w1Xrx2Qz6c1q6ixqqUVwg3pGSdXzfoSD/vj7v3jdCAl6sWvg9S9mAAlUWeZMuC2vuLYvNS9QIsO+tc3osAjJEGXQNDlaAj6TjLeHWzrSSZjPWfdINXFpDDD8NWGPbNWdiq4kPhq/FE3Bo9808YbydLnJkOyY1dIG+ms8Xzpmtvj3+8otbbeNBgib9lj/Z8ozjSFo0CVPdU3UEsBAhQDFAAAAAgAtUiQXe/R29DJAAAABwEAAAYAAAAAAAAAAAAAAIABAAAAAGJ1bmRsZVBLBQYAAAAAAQABADQAAADtAAAAAAA=";
	}

	public static String favicon() {
		return "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGNQMPAiCTGMahjVMHw1AAC21ZoBsGcZEgAAAABJRU5ErkJggg==";
	}
}
