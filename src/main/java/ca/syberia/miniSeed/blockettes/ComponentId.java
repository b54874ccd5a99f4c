/*
 * Holds a record's four codes. Equality and hashing both go through toString, so ids whose trimmed
 * codes match are equal and can key maps, as a station's channel map does.
 */
package ca.syberia.miniSeed.blockettes;

/**
 * Network, station, location and channel codes of a record, trimmed.
 */
public class ComponentId
{
   private final String m_network;
   private final String m_station;
   private final String m_location;
   private final String m_channel;

   public ComponentId(String network, String station, String location, String channel)
   {
      // Trimming here lets padded and unpadded codes compare equal; a null code throws
      // NullPointerException.
      m_network = network.trim();
      m_station = station.trim();
      m_location = location.trim();
      m_channel = channel.trim();
   }

   public String getNetwork()
   {
      return m_network;
   }

   public String getStation()
   {
      return m_station;
   }

   public String getChannel()
   {
      return m_channel;
   }

   @Override
   public boolean equals(Object other)
   {
      return (other instanceof ComponentId) && toString().equals(other.toString());
   }

   @Override
   public int hashCode()
   {
      // Hashing the same string that equals compares keeps equal ids in the same hash bucket.
      return toString().hashCode();
   }

   /**
    * e.g. "IU.COLA.00.LHZ".
    */
   @Override
   public String toString()
   {
      return m_network + "." + m_station + "." + m_location + "." + m_channel;
   }
}
