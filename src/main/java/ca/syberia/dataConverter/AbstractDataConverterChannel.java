package ca.syberia.dataConverter;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.seismic.SampleRate;

import java.util.ArrayList;
import java.util.List;

/**
 * One channel of a station. Its samples are kept in temp files, each a contiguous run inside one
 * block of getMaxTimeInFile seconds.
 */
public abstract class AbstractDataConverterChannel
{
   private static final int SECONDS_PER_DAY = 86400;

   private final ComponentId m_componentId;
   private final List<DataConverterTempFile> m_tempFiles = new ArrayList<DataConverterTempFile>();
   private DataConverterTempFile m_currentTempFile;

   public AbstractDataConverterChannel(ComponentId componentId)
   {
      m_componentId = componentId;
   }

   public abstract String getDataFormatName();

   public abstract int getMaxTimeInFile();

   public abstract DataConverterTempFile createTempFile(SampleRate sampleRate,
         long firstSampleTimeInNanoSeconds, AbstractDataConverterChannel channel,
         int secondsPerFile) throws Exception;

   public String getStationName()
   {
      return m_componentId.getStation();
   }

   public String getChannelName()
   {
      return m_componentId.getChannel();
   }

   /**
    * The whole second that starts the block of secondsPerFile seconds holding the time, counting
    * blocks from the UTC midnight of its day, e.g. 3700.5 s with 2150 gives 2150.
    */
   public static long calculateTempFileTime(double startSeconds, int secondsPerFile)
   {
      long midnight = (long) Math.floor(startSeconds / SECONDS_PER_DAY) * SECONDS_PER_DAY;
      return midnight + (long) ((startSeconds - midnight) / secondsPerFile) * secondsPerFile;
   }

   /**
    * Takes a record's samples. A sample that does not come next in the current temp file (a gap,
    * an overlap, another rate), or that falls past its block, starts a new temp file.
    */
   public void addSamples(SampleRate sampleRate, long startTime, int[] samples) throws Exception
   {
      double nanosPerSample = 1e9 / sampleRate.getSampleRateAsDouble();
      for (int i = 0; i < samples.length; i++)
      {
         long time = startTime + Math.round(i * nanosPerSample);
         DataConverterTempFile current = m_currentTempFile;
         boolean isNext = (current != null) && current.isNextSample(sampleRate, time);
         if (isNext)
         {
            // Contiguous samples keep the run's own timing.
            time = current.getNextSampleTime();
         }
         if (!isNext || !current.isInWindow(time))
         {
            if (current != null)
            {
               current.close();
            }
            m_currentTempFile = createTempFile(sampleRate, time, this, getMaxTimeInFile());
            m_tempFiles.add(m_currentTempFile);
            Log.debug(AbstractDataConverterChannel.class, 1, "New " + getDataFormatName()
                  + " temp file for " + m_componentId + " at " + time + " ns");
         }
         m_currentTempFile.writeSample(samples[i]);
      }
   }

   /**
    * A new, modifiable list of the temp files that overlap the range.
    */
   public List<DataConverterTempFile> getTempFilesOrEmptyList(TimeRange timeRange)
   {
      List<DataConverterTempFile> tempFiles = new ArrayList<DataConverterTempFile>();
      for (DataConverterTempFile tempFile : m_tempFiles)
      {
         if (tempFile.getStartTime() < timeRange.getEnd()
               && tempFile.getEndTime() > timeRange.getStart())
         {
            tempFiles.add(tempFile);
         }
      }
      return tempFiles;
   }

   List<DataConverterTempFile> getTempFiles()
   {
      return m_tempFiles;
   }
}
