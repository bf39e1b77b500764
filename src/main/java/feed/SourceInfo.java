package feed;

/**
 * Where a request comes from (the screen or flow that sends it); messages that take one send it
 * under FixTags.SOURCE.
 */
public class SourceInfo {
	private final String m_source;

	public SourceInfo( String source ) {
		m_source = source;
	}

	public String getSource() {
		return m_source;
	}
}
