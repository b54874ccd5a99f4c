package ca.syberia.util.seismic;

/**
 * A record's sample rate, from its rate factor and multiplier by the SEED rules: a positive value
 * multiplies the rate, a negative one divides it.
 */
public class SampleRate
{
   private final double m_samplesPerSecond;

   public SampleRate(int factor, int multiplier)
   {
      double rate = (factor < 0) ? -1.0 / factor : factor;
      if (multiplier > 0)
      {
         rate *= multiplier;
      }
      else if (multiplier < 0)
      {
         rate /= -multiplier;
      }
      m_samplesPerSecond = rate;
   }

   public double getSampleRateAsDouble()
   {
      return m_samplesPerSecond;
   }
}
