package appinit;

/** Whether the app's per-login initialisation has run; a reset (Control.cleanUp) makes it run again. */
public class AppInitState {
	private static volatile boolean s_initialized;

	public static void reset() {
		s_initialized = false;
	}
}
