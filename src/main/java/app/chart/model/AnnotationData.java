/*
 * Holds one chart annotation as a flag, a text and a long time value, and hands out independent
 * copies of itself through the Provider get method.
 */
package app.chart.model;

import utils.Provider;

public class AnnotationData implements Provider<AnnotationData> {
	public long m_time;
	public String m_flag;
	public String m_text;
	
	public AnnotationData(String flag, String text, long time)  {
		m_flag = flag;
		m_text = text;
		m_time = time;
	}

    public AnnotationData(AnnotationData other) {
		m_flag = other.getFlag();
		m_text = other.getText();
		m_time = other.getTime();
    }

	public String getFlag() {
		return m_flag;
	}

	public String getText() {
		return m_text;
	}

	public long getTime() {
		return m_time;
	}

	@Override
	public String toString() {
		return "AnnotationData [m_flag=" + m_flag + ", m_text=" + m_text + ", m_time=" + m_time + "]";
	}

    @Override
    public AnnotationData get() {
        // Each call builds a new instance through the copy constructor, so a caller can change the
        // copy's public fields without touching this one.
        return new AnnotationData(this);
    }
}
