/*
 * Stores the application object in a static field when the system constructs it, so getInstance
 * can return it.
 */
package raldavex.app.marwisapp;

import android.app.Application;

public class MarwisAppApplication extends Application {

	private static MarwisAppApplication instance;

	public MarwisAppApplication() {
		instance = this;
	}

	public static MarwisAppApplication getInstance() {
		return instance;
	}
}
