package pdf.strategy;

import java.util.HashMap;
import java.util.Map;

/**
 * A column of the strategy tables, named by the header row. One name gives one instance, so
 * columns compare by identity.
 */
public class PdfColumn {

    public static final Map<String, PdfColumn> m_registry = new HashMap<String, PdfColumn>();
    public final String m_name;

    public PdfColumn(String name) {
        m_name = name;
    }

    public static synchronized PdfColumn fromName(String name) {
        PdfColumn column = m_registry.get(name);
        if (column == null) {
            column = new PdfColumn(name);
            m_registry.put(name, column);
        }
        return column;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
