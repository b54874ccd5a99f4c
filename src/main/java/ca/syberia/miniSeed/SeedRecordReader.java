package ca.syberia.miniSeed;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import edu.iris.dmc.seedcodec.Codec;
import edu.iris.dmc.seedcodec.CodecException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * Reads the data records of a full SEED volume, or of a file of miniSEED records only, one at a
 * time. A full SEED volume starts with a volume header whose blockette 010 gives the length of all
 * its records; records that are not data records (D, R, Q or M) are skipped. In a miniSEED file
 * each record's blockette 1000 gives its length. The samples are decoded by seedCodec.
 */
public class SeedRecordReader
{
   private static final int FIXED_HEADER_SIZE = 48;
   private static final int BLOCKETTE_HEADER_SIZE = 8;
   private static final String DATA_RECORD_TYPES = "DRQM";

   private final InputStream m_input;
   private final boolean m_miniSeedOnly;
   private final Codec m_codec = new Codec();
   private int m_volumeRecordLength;
   private byte[] m_record = new byte[FIXED_HEADER_SIZE];
   private int m_bytesRead;

   private ComponentId m_componentId;
   private long m_startTime;
   private SampleRate m_sampleRate;
   private int[] m_samples;

   public SeedRecordReader(InputStream input, boolean miniSeedOnly)
   {
      m_input = input;
      m_miniSeedOnly = miniSeedOnly;
   }

   /**
    * Reads up to the next data record that holds samples. Returns false at the end of the input.
    */
   public boolean next() throws IOException, CodecException
   {
      while (true)
      {
         m_bytesRead = 0;
         if (!fill(FIXED_HEADER_SIZE))
         {
            return false;
         }
         boolean isDataRecord = DATA_RECORD_TYPES.indexOf(m_record[6]) >= 0;
         if (m_volumeRecordLength == 0 && !m_miniSeedOnly)
         {
            if (m_record[6] != 'V' || !getText(8, 3).equals("010"))
            {
               throw new IOException("Not a SEED volume: no volume header");
            }
            m_volumeRecordLength = 1 << Integer.parseInt(getText(19, 2));
         }
         if (m_miniSeedOnly && !isDataRecord)
         {
            throw new IOException("Not a miniSEED data record");
         }
         int blockette1000 = isDataRecord ? findBlockette1000() : 0;
         int recordLength = m_miniSeedOnly ? 1 << m_record[blockette1000 + 6] : m_volumeRecordLength;
         fill(recordLength);
         if (!isDataRecord)
         {
            continue;
         }
         int numberOfSamples = getShort(30) & 0xffff;
         m_sampleRate = new SampleRate(getShort(32), getShort(34));
         if (numberOfSamples == 0 || m_sampleRate.getSampleRateAsDouble() == 0)
         {
            continue;
         }
         m_componentId = new ComponentId(getText(18, 2), getText(8, 5), getText(13, 2),
               getText(15, 3));
         long seconds = LocalDate.ofYearDay(getShort(20), getShort(22)).toEpochDay() * 86400
               + m_record[24] * 3600 + m_record[25] * 60 + m_record[26];
         m_startTime = Time.secondsToNanos(seconds) + (getShort(28) & 0xffff) * 100000L;
         byte[] data = Arrays.copyOfRange(m_record, getShort(44) & 0xffff, recordLength);
         boolean swapBytes = m_record[blockette1000 + 5] == 0;
         m_samples = m_codec.decompress(m_record[blockette1000 + 4], data, numberOfSamples,
               swapBytes).getAsInt();
         return true;
      }
   }

   public ComponentId getComponentId()
   {
      return m_componentId;
   }

   /**
    * The time of the first sample, in nanoseconds since 1970.
    */
   public long getStartTime()
   {
      return m_startTime;
   }

   public SampleRate getSampleRate()
   {
      return m_sampleRate;
   }

   public int[] getSamples()
   {
      return m_samples;
   }

   /**
    * Follows the blockette chain from the offset at bytes 46-47 to blockette 1000.
    */
   private int findBlockette1000() throws IOException
   {
      int offset = getShort(46) & 0xffff;
      while (offset >= FIXED_HEADER_SIZE && fill(offset + BLOCKETTE_HEADER_SIZE))
      {
         if (getShort(offset) == 1000)
         {
            return offset;
         }
         int next = getShort(offset + 2) & 0xffff;
         offset = (next > offset) ? next : 0;
      }
      throw new IOException("Data record without blockette 1000");
   }

   /**
    * Reads a header field in the header's byte order: big-endian when the year at bytes 20-21
    * reads sensibly that way, else little-endian.
    */
   private short getShort(int offset)
   {
      int year = ByteBuffer.wrap(m_record).getShort(20);
      ByteOrder order = (year >= 1900 && year <= 2100) ? ByteOrder.BIG_ENDIAN
            : ByteOrder.LITTLE_ENDIAN;
      return ByteBuffer.wrap(m_record).order(order).getShort(offset);
   }

   private String getText(int offset, int length)
   {
      return new String(m_record, offset, length, StandardCharsets.US_ASCII).trim();
   }

   /**
    * Reads until the current record holds length bytes. Returns false at the end of the input
    * before a record starts; ending inside a record is an error.
    */
   private boolean fill(int length) throws IOException
   {
      if (m_record.length < length)
      {
         m_record = Arrays.copyOf(m_record, length);
      }
      while (m_bytesRead < length)
      {
         int count = m_input.read(m_record, m_bytesRead, length - m_bytesRead);
         if (count < 0)
         {
            if (m_bytesRead == 0)
            {
               return false;
            }
            throw new EOFException("The input ends inside a record");
         }
         m_bytesRead += count;
      }
      return true;
   }
}
