package com.lanrirel.com;

import android.view.Window;
import android.view.WindowManager;

/** The game's options that act on the activity's window */
public class GameOption {
	private Window mWindow;

	public GameOption(Window window) {
		mWindow = window;
	}

	/** 0 to 1, or -1 for the system's brightness */
	public void setBrightness(float value) {
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.screenBrightness = value;
		mWindow.setAttributes(lp);
	}
}
