package backend;

import fyi.FyiManager;

/**
 * The token that goes with each FYI reply into the engine: the manager whose request it answers.
 */
public class FyiKey {
	private final FyiManager m_manager;

	public FyiKey(FyiManager manager) {
		m_manager = manager;
	}

	public FyiManager getManager() {
		return m_manager;
	}
}
