/*
 * Pan direction of a request, with NONE meaning no pan. FORWARD and BACKWARD carry direction keys
 * 1 and -1.
 */
package history;

public enum TimeSeriesPan {
	NONE(0), FORWARD(1), BACKWARD(-1);
	
	private final int m_directionKey;

	TimeSeriesPan(int i) {
		m_directionKey = i;
	}
	
	public int directionKey() {
		return m_directionKey;
	}

	public boolean isBackward() {
		return this == BACKWARD;
	}

	public static boolean isPan(TimeSeriesPan pan) {
		return pan != null && pan.isPan();
	}

	public boolean isPan() {
		return this != NONE;
	}
}
