/*
 * Contract for components that need an Android Context handed in.
 */
package startup;

import android.content.Context;

public interface ContextInitializer {
	void attach(Context context);
}
