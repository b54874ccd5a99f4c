/*
 * Converts between nanoseconds, milliseconds and seconds since 1970.
 */
package ca.syberia.util;

/**
 * Conversions of times held as nanoseconds since 1970-01-01T00:00:00 UTC.
 */
public final class Time
{
   private static final long NANOS_PER_SECOND = 1000000000L;
   private static final long NANOS_PER_MILLI = 1000000L;

   private Time()
   {
   }

   public static long nanosToSeconds(long nanos)
   {
      // Integer division truncates toward zero, so -1.5 s in nanoseconds gives -1, not -2.
      return nanos / NANOS_PER_SECOND;
   }

   public static double nanosToSeconds(double nanos)
   {
      return nanos / NANOS_PER_SECOND;
   }

   public static long secondsToNanos(long seconds)
   {
      // Overflows without error for times beyond about 292 years from 1970.
      return seconds * NANOS_PER_SECOND;
   }

   public static long nanosToMillis(long nanos)
   {
      return nanos / NANOS_PER_MILLI;
   }
}
