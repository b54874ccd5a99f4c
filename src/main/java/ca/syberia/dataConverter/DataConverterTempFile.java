package ca.syberia.dataConverter;

import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One run of contiguous samples of one channel, kept as 4-byte ints in a temporary file. The run
 * stays inside the window of secondsPerFile seconds that holds its first sample.
 */
public class DataConverterTempFile implements Comparable<DataConverterTempFile>
{
   private final SampleRate m_sampleRate;
   private final long m_startTime;
   private final long m_windowEnd;
   private final File m_file;
   private final DataOutputStream m_output;
   private int m_numberOfSamples;

   public DataConverterTempFile(SampleRate sampleRate, long firstSampleTimeInNanoSeconds,
         AbstractDataConverterChannel channel, int secondsPerFile) throws IOException
   {
      m_sampleRate = sampleRate;
      m_startTime = firstSampleTimeInNanoSeconds;
      long windowStart = AbstractDataConverterChannel.calculateTempFileTime(
            Time.nanosToSeconds((double) firstSampleTimeInNanoSeconds), secondsPerFile);
      m_windowEnd = Time.secondsToNanos(windowStart + secondsPerFile);
      m_file = File.createTempFile(channel.getDataFormatName() + "_" + channel.getStationName()
            + "_" + channel.getChannelName() + "_", ".tmp");
      m_file.deleteOnExit();
      m_output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_file)));
   }

   /**
    * Whether a sample at this rate and time comes next in the run, within half a sample.
    */
   public boolean isNextSample(SampleRate sampleRate, long time)
   {
      return (sampleRate.getSampleRateAsDouble() == m_sampleRate.getSampleRateAsDouble())
            && (Math.abs(time - getNextSampleTime()) < getNanosPerSample() / 2);
   }

   public boolean isInWindow(long time)
   {
      return time < m_windowEnd;
   }

   public void writeSample(int sample) throws IOException
   {
      m_output.writeInt(sample);
      m_numberOfSamples++;
   }

   public void close() throws IOException
   {
      m_output.close();
   }

   public long getStartTime()
   {
      return m_startTime;
   }

   /**
    * The time that the next sample of the run would have.
    */
   public long getNextSampleTime()
   {
      return getSampleTime(m_numberOfSamples);
   }

   /**
    * One nanosecond past the last sample: the exclusive end of the run's span.
    */
   public long getEndTime()
   {
      return getSampleTime(m_numberOfSamples - 1) + 1;
   }

   /**
    * The time of the run's first sample in the range, or its start when none is.
    */
   public long getFirstSampleTime(TimeRange timeRange)
   {
      for (int i = 0; i < m_numberOfSamples; i++)
      {
         if (timeRange.contains(getSampleTime(i)))
         {
            return getSampleTime(i);
         }
      }
      return m_startTime;
   }

   public SampleRate getSampleRate()
   {
      return m_sampleRate;
   }

   public int getNumberOfSamples(TimeRange timeRange)
   {
      int count = 0;
      for (int i = 0; i < m_numberOfSamples; i++)
      {
         if (timeRange.contains(getSampleTime(i)))
         {
            count++;
         }
      }
      return count;
   }

   /**
    * Writes the samples whose time is in the range.
    */
   public void copyInts(TimeRange timeRange, DataConverterOutputStream outputStream)
         throws IOException
   {
      close();
      try (DataInputStream input = new DataInputStream(
            new BufferedInputStream(new FileInputStream(m_file))))
      {
         for (int i = 0; i < m_numberOfSamples; i++)
         {
            int sample = input.readInt();
            if (timeRange.contains(getSampleTime(i)))
            {
               outputStream.writeInt(sample);
            }
         }
      }
   }

   @Override
   public int compareTo(DataConverterTempFile other)
   {
      return Long.compare(m_startTime, other.m_startTime);
   }

   private double getNanosPerSample()
   {
      return 1e9 / m_sampleRate.getSampleRateAsDouble();
   }

   private long getSampleTime(int index)
   {
      return m_startTime + Math.round(index * getNanosPerSample());
   }
}
