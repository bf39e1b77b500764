/*
 * Maps a comparison's sign to a tick direction; only NONE is left undecorated, and up() is true
 * only for UP.
 */
package contract;

public enum Tick {
	UP, DOWN, NONE(false);

	private final boolean m_decorate;

	private Tick() {
		this(true);
	}

	private Tick(boolean decorate) {
		m_decorate = decorate;
	}

	public static Tick tickByDirection(int cmp) {
		return cmp == 0 ? NONE : cmp > 0 ? UP : DOWN;
	}

	public boolean decorate() {
		return m_decorate;
	}

	public boolean up() {
		return this == UP;
	}
}
