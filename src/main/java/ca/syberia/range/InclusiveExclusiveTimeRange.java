package ca.syberia.range;

/**
 * Holds the times t with start <= t < end.
 */
public class InclusiveExclusiveTimeRange extends TimeRange
{
   public InclusiveExclusiveTimeRange(long start, long end)
   {
      super(start, end);
   }

   @Override
   public boolean contains(long time)
   {
      return (time >= getStart()) && (time < getEnd());
   }
}
