/*
 * Classifies the device screen from the stored LiquidStorage width and height, and holds reference
 * sizes for screens, cameras and the store window. The size predicates build on each other.
 * getSpecialOSLineHeight takes the first class that matches and returns the gap between that
 * reference height and the actual height. configueBackgroundWindow resizes a dialog's background
 * view to the store window size, but only on screens 800 or 960 pixels high.
 */
package com.elravo.mmandroid.managers;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.ui.widgets.Dialog;

public abstract class MobileWindowManager {

	/**
	 * Reference screen sizes in pixels, width first and height second.
	 */
	public enum MobileScreenDimension {

		NARROW_LOW(480, 800),

		NARROW_HIGE(480, 854),

		WIDE_HIGE(540, 960),

		XHDPI(800, 1280),

		RXHDPI(1600, 2560),

		FULLHD(1080, 1920);

		public int screenWidth;

		public int screenHeight;

		private MobileScreenDimension(int scrWidth, int scrHeight) {
			this.screenWidth = scrWidth;
			this.screenHeight = scrHeight;
		}
	}

	public enum MobileCameraDimension {

		NARROW_LOW(600, 1000),

		NARROW_HIGE(600, 1067),

		WIDE_LOW(639, 1055),

		WIDE_HIGE(646, 1155);

		public int cameraWidth;

		public int cameraHeight;

		private MobileCameraDimension(int scrWidth, int scrHeight) {
			this.cameraWidth = scrWidth;
			this.cameraHeight = scrHeight;
		}
	}

	/**
	 * Fixed background sizes for the store window, chosen by screen height.
	 */
	public enum WindowParams {

		STORE_800("shop_background.jpg", 480, 794),

		STORE_960("shop_background.jpg", 480, 813);

		public String bkgName;

		public int width;

		public int height;

		private WindowParams(String bkgName, int width, int height) {
			this.bkgName = bkgName;
			this.width = width;
			this.height = height;
		}
	}

	public enum WindowName {
		STORE
	}

	/**
	 * Returns null for any window name without a case here, and configueBackgroundWindow then
	 * leaves the size unchanged.
	 */
	private static WindowParams getParamsByName(WindowName windowName, boolean is800) {
		WindowParams params = null;
		switch (windowName) {
		case STORE:
			if (is800)
				params = MobileWindowManager.WindowParams.STORE_800;
			else
				params = MobileWindowManager.WindowParams.STORE_960;
			break;
		default:
			break;
		}
		return params;
	}

	public static void configueBackgroundWindow(Dialog dialog, WindowName windowName, int bkgId) {
		View bkg = dialog.findViewById(bkgId);
		if (bkg != null) {
			ViewGroup.LayoutParams bkgParams = bkg.getLayoutParams();
			WindowParams params = null;

			// Any other screen height leaves params null, so the background keeps its current
			// layout size.
			if (LiquidStorage.SCR_HEIGHT == 800)
				params = getParamsByName(windowName, true);
			else if (LiquidStorage.SCR_HEIGHT == 960)
				params = getParamsByName(windowName, false);

			if (params != null && bkgParams != null) {
				bkgParams.width = params.width;
				bkgParams.height = params.height;
				bkg.setLayoutParams(bkgParams);
			}

		}
	}

	public static int XHDPI_SHIFT = 0;

	public static MobileCameraDimension cameraDimension = MobileCameraDimension.NARROW_LOW;

	public static boolean isWideScreen() {
		return LiquidStorage.SCR_WIDTH > 500;
	}

	public static boolean isRealyHigeScreen() {
		return LiquidStorage.SCR_HEIGHT > 900;
	}

	public static boolean isLongScreen() {
		// Each check on a height above 1100 also requires SDK level 12 or higher, so on older
		// systems it is false whatever the size.
		if (Build.VERSION.SDK_INT > 11 && LiquidStorage.SCR_HEIGHT > 1100)
			return true;
		return false;
	}

	public static boolean isXHDPIScreen() {
		if (Build.VERSION.SDK_INT > 11 && LiquidStorage.SCR_HEIGHT > 1100 && LiquidStorage.SCR_HEIGHT <= 1600)
			return true;
		return false;
	}

	public static boolean isRetinaXHDPIScreen() {
		// Only a height of exactly 2560 matches.
		if (Build.VERSION.SDK_INT > 11 && LiquidStorage.SCR_HEIGHT > 1600 && LiquidStorage.SCR_HEIGHT == 2560)
			return true;
		return false;
	}

	public static boolean isFULLHDScreen() {
		if (Build.VERSION.SDK_INT > 11 && LiquidStorage.SCR_HEIGHT > 1600)
			return true;
		return false;
	}

	public static boolean isHigeScreen() {
		return LiquidStorage.SCR_HEIGHT > 810;
	}

	public static boolean isWideAndRealyHigeScreen() {
		return isWideScreen() && isRealyHigeScreen();
	}

	public static int getSpecialOSLineHeight() {
		// Checks run in this order: XHDPI, retina, full HD, wide, tall, then narrow. Examples:
		// height 1184 on SDK 12 or later gives 1280 - 1184 = 96, and height 2560 gives 1280 * 2 -
		// 2560 = 0. Width 540 with height 888 gives 960 - 888 = 72. Height 854 with width 480
		// gives 854 - 854 = 0.
		return isXHDPIScreen() ? MobileScreenDimension.XHDPI.screenHeight - LiquidStorage.SCR_HEIGHT : isRetinaXHDPIScreen() ? MobileScreenDimension.XHDPI.screenHeight * 2 - LiquidStorage.SCR_HEIGHT : isFULLHDScreen() ? MobileScreenDimension.FULLHD.screenHeight - LiquidStorage.SCR_HEIGHT : isWideScreen() ? MobileScreenDimension.WIDE_HIGE.screenHeight - LiquidStorage.SCR_HEIGHT : isHigeScreen() ? MobileScreenDimension.NARROW_HIGE.screenHeight - LiquidStorage.SCR_HEIGHT : MobileScreenDimension.NARROW_LOW.screenHeight - LiquidStorage.SCR_HEIGHT;
	}

}
