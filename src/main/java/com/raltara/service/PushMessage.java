package com.raltara.service;

import java.util.Date;

import utils.DateFormats;

/**
 * A push notification received by the app: its title, text and arrival time; it stays unread
 * until the user opens it.
 */
public class PushMessage {
    private final String m_title;
    private final String m_body;
    private final Date m_date;
    private volatile boolean m_unread = true;

    public PushMessage(String title, String body, Date date) {
        m_title = title;
        m_body = body;
        m_date = date;
    }

    public String getTitle() {
        return m_title;
    }

    public String getBody() {
        return m_body;
    }

    public Date getDate() {
        return m_date;
    }

    public String getDateText() {
        return DateFormats.formatDateTime(m_date);
    }

    public boolean isUnread() {
        return m_unread;
    }

    public void markRead() {
        m_unread = false;
    }

    @Override
    public String toString() {
        return "PushMessage[" + m_title + ", " + m_date + (m_unread ? ", unread" : "") + "]";
    }
}
