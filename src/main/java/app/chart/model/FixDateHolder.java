/*
 * Keeps a date string as received together with its Date, which is parsed once in the constructor.
 * Equality and hashing use only the string, so two holders with the same text are equal.
 */
package app.chart.model;

import java.util.Date;

import utils.CommonUtils2;
import utils.DateTimeUtils;

public class FixDateHolder {

    public final Date m_date;
    public final String m_fixDateStr;

    public FixDateHolder(String fixDateStr) {
        // Null or empty text skips parsing and leaves the date null.
        m_date = CommonUtils2.isNotEmpty(fixDateStr) ? DateTimeUtils.parseDate(fixDateStr) : null;
        m_fixDateStr = fixDateStr;
    }

    public Date getDate() {
        return m_date;
    }

    public String getDateStr() {
        return m_fixDateStr;
    }

    /**
     * A missing date gives Long.MAX_VALUE, the missing-value sentinel that MinMax.update ignores
     * and Scaler maps to Integer.MAX_VALUE.
     */
    public long getTimeMillis() {
        return m_date == null ? Long.MAX_VALUE : getDate().getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FixDateHolder that = (FixDateHolder) o;
        return CommonUtils2.equalStrings(m_fixDateStr, that.m_fixDateStr);
    }

    @Override
    public int hashCode() {
        return m_fixDateStr != null ? m_fixDateStr.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FixDateHolder{" +
                "m_date=" + m_date +
                ", m_fixDateStr='" + m_fixDateStr + '\'' +
                '}';
    }
}
