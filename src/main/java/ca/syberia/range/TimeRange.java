package ca.syberia.range;

import ca.syberia.util.Time;

import java.util.Date;

/**
 * A span of time between two instants in nanoseconds since 1970-01-01T00:00:00 UTC. Subclasses
 * say which of the two ends belong to it.
 */
public abstract class TimeRange
{
   private final long m_start;
   private final long m_end;

   protected TimeRange(long start, long end)
   {
      m_start = start;
      m_end = end;
   }

   public abstract boolean contains(long time);

   public long getStart()
   {
      return m_start;
   }

   public long getEnd()
   {
      return m_end;
   }

   public long getSpan()
   {
      return m_end - m_start;
   }

   public Date getStartDate()
   {
      return new Date(Time.nanosToMillis(m_start));
   }
}
