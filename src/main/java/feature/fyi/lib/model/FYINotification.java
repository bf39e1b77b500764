/*
 * Holds one in-client notification and orders such notifications by date. Identity rests on
 * notificationId: equals and hashCode use only it, and updateFrom merges date, text and read state
 * from another notification with the same id. CompareByDate orders by time in the chosen
 * direction. It treats matching ids as equal and breaks time ties by summary, description, then
 * category key.
 */
package feature.fyi.lib.model;

import java.util.Comparator;
import java.util.Date;

import common.Logger;
import common.LoggerHolder;
import common.StringUtil;

/**
 * Represents an in-client notification.
 *
 */
public class FYINotification implements Cloneable
{
  /**
   * Shared instances; CompareByDate keeps no mutable state, so both can be reused freely.
   */
  public static final Comparator<FYINotification> ascendingByDate = CompareByDate.ascending();
  public static final Comparator<FYINotification> descendingByDate = CompareByDate.descending();


  public int priority;

  // identifiers
  public String notificationId;
  public KeyReference type;
  public Date date;

  //display
  public String summary;
  public String description;
  public boolean read;
  public String label;
  public boolean archived;

  public FYINotification(int nPriority, KeyReference type, String notificationId, Date date, String summary, String description, boolean read, String sLabel, boolean archived)
  {
    this.priority       = nPriority;
    this.notificationId = notificationId;
    this.type           = type;
    this.date           = date;
    this.summary        = summary;
    this.description    = description;
    this.read           = read;
    this.label          = sLabel;
    this.archived       = archived;
  }

  public static Logger getLogger()
  {
    return defaultLogger();
  }

  public static Logger defaultLogger()
  {
    return LoggerHolder.getInstance().getLogger();
  }

  // clones the object; the notification category is shared
  @Override
  public FYINotification clone()
  {
    // Shallow copy: the clone's Date object is also the same reference, so mutating it affects
    // both.
    return new FYINotification(priority, type, notificationId, date, summary, description, read, label, archived);
  }

  public Date getDate()
  {
    return date;
  }

  public String getDescription()
  {
    return description;
  }

  public boolean isArchived()
  {
    return archived;
  }

  @Override
  public boolean equals(Object o)
  {
    boolean equal = false;

    if (o != null && o.getClass() == this.getClass()) {
      FYINotification rhs = (FYINotification) o;
      // Only ids are compared, and the other id must be non-null. Two notifications with the same
      // id but different text are equal, and the classes must match exactly.
      equal = rhs.getNotificationId() != null && rhs.getNotificationId().equals(notificationId);
    }

    return equal;
  }

  public String getNotificationId()
  {
    return notificationId;
  }

  public void setRead(boolean read)
  {
    this.read = read;
  }

  @Override
  public int hashCode()
  {
    return notificationId.hashCode();
  }

  public boolean isRead()
  {
    return read;
  }

  public String getSummary()
  {
    return summary;
  }

  // returns fully qualified id for the topic of this notification
  public TopicKey getCategory()
  {
    return type.getKey();
  }

  // attempts to update the value of this notification. returns true if updated.
  public boolean updateFrom(FYINotification notification)
  {
    boolean updated = false;

    // Needs this notification's own id to be non-null, since it is dereferenced, and the incoming
    // id to be non-empty and equal to it.
    if (notification != null && StringUtil.isEmpty(notification.getNotificationId()) == false && notificationId.equals(notification.getNotificationId())) {
      Date date = notification.getDate();

      // The date was built from the message's seconds; those are what the bound check tests.
      if (date != null && StringUtil.isBoundedPositive((int) (date.getTime() / 1000)) && date.equals(this.date) == false) {
        this.date = notification.getDate();
        updated = true;
      }

      if (StringUtil.isEmpty(notification.getSummary()) == false && notification.getSummary().equals(summary) == false) {
        summary = notification.getSummary();
        updated = true;
      }

      if (StringUtil.isEmpty(notification.getDescription()) == false && notification.getDescription().equals(description) == false) {
        description = notification.getDescription();
        updated = true;
      }

      // Unlike the text fields, read state is copied even when it becomes false. It returns at
      // once, but the date and text updates above have already been applied.
      if (notification.isRead() != read) {
        read = notification.isRead();
        return true;
      }
    }

    return updated;
  }

  public int getPriority()
  {
    return priority;
  }

  @Override
  public String toString()
  {
    return "FYINotification [id=" + notificationId + ", type=" + type + ", date=" + date + ", read=" + read + ", summary=[" + summary + "], description=[" + description + "] ]";
  }

  public static final class CompareByDate implements Comparator<FYINotification>
  {

    public final Order order;

    public CompareByDate(Order order)
    {
      this.order = order;
    }

    public static final CompareByDate ascending()
    {
      return new CompareByDate(Order.ASC);
    }

    public static final CompareByDate descending()
    {
      return new CompareByDate(Order.DESC);
    }

    @Override
    public int compare(FYINotification lt, FYINotification rt)
    {
      int compareResult = 0;

      // Both dates must be non-null, and the left id must be non-null for the check below.
      long lhsTime = lt.getDate().getTime();
      long rhsTime = rt.getDate().getTime();

      // A matching id wins over time, so two copies of one notification with different dates still
      // compare as 0.
      if (lt.getNotificationId().equals(rt.getNotificationId())) {
        compareResult = 0; // same notification
      } else if (lhsTime == rhsTime) {
        compareResult = compareText(lt.getSummary(), rt.getSummary()); // couldn't really 'equal' unless everything equal

        if (compareResult == 0) {
          compareResult = compareText(lt.getDescription(), rt.getDescription());
        }

        if (compareResult == 0) {
          compareResult = compareText(lt.getCategory().getKey(), rt.getCategory().getKey());
        }

        if (compareResult == 0) {
          getLogger().warning("fyi notification: notifications are still equal? lt = " + lt + ", rt = " + rt);
        }
      } else {
        // Example: times 200 (left) and 100. Under DESC this returns -1, so the newer one sorts
        // first; under ASC it returns 1 and sorts after.
        compareResult = lhsTime > rhsTime ? order.greaterThan() : order.lessThan();
      }

      return compareResult;
    }

    public final int compareText(String lhs, String rhs)
    {
      int compareResult = StringUtil.compareNullSafe(lhs, rhs);
      // The null-safe result is negated under ASC and kept under DESC, so text tie-breaks run
      // opposite to the chosen order's sign.
      return order == Order.ASC ? compareResult * -1 : compareResult;
    }

    public enum Order
    {
      /**
       * The values give the result when the left time is later (first) or earlier (second); the
       * constructor always overwrites the field defaults.
       */
      ASC(1, -1),
      DESC(-1, 1);
      private int m_greaterThan = 1;
      private int m_lessThan    = -1;

      Order(int greaterThan, int lessThan)
      {
        m_greaterThan = greaterThan;
        m_lessThan = lessThan;
      }

      public int greaterThan()
      {
        return m_greaterThan;
      }

      public int lessThan()
      {
        return m_lessThan;
      }
    }
  }
}
