/*
 * Writes one channel's samples into a Seisan waveform file as records that carry their byte count
 * before and after them. While building the file's event header, the station calls
 * writeEventChannelHeader for this channel's entry. It then calls writeChannel, which emits a
 * header record and a data record for every temporary sample file that starts before the range
 * end.
 */
package ca.syberia.toSeisan;

import ca.syberia.dataConverter.AbstractDataConverterChannel;
import ca.syberia.dataConverter.DataConverterOutputStream;
import ca.syberia.dataConverter.DataConverterTempFile;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ToSeisanChannel extends AbstractDataConverterChannel
{
   /**
    * Byte count written before and after each channel header. The fields between the two markers
    * have to add up to this total, so their widths can only change together.
    */
   private static final int SIZE_OF_CHANNEL_HEADER = 1040;
   protected static final int SIZE_CHANNEL_HEADER = 1048;
   private int m_secondsPerFile;

   public ToSeisanChannel(ComponentId id, int secondsPerFile)
   {
      super(id);
      setSecondsPerFile(secondsPerFile);
   }

   public String getDataFormatName()
   {
      return "Seisan";
   }

   public int getMaxTimeInFile()
   {
      return getSecondsPerFile();
   }

   public DataConverterTempFile createTempFile(SampleRate sampleRate, long firstSampleTimeInNanoSeconds,
                                               AbstractDataConverterChannel channel, int secondsPerFile)
         throws Exception
   {
      return new DataConverterTempFile(sampleRate, firstSampleTimeInNanoSeconds, channel, secondsPerFile);
   }

   public void writeEventChannelHeader(TimeRange timeRange, ToSeisanOutputStream outputStream)
         throws IOException
   {
      String stationName = getStationName();
      outputStream.writeSpace();
      outputStream.writeString(stationName, 4);
      outputStream.writeString(getChannelName(), 4);

      // A station name longer than four characters puts its fifth character after the channel
      // name; otherwise that column is a space.
      if (stationName.length() > 4)
      {
         outputStream.writeString(stationName.substring(4, 5));
      }
      else
      {
         outputStream.writeSpace();
      }

      outputStream.writeSpaces(3);
      outputStream.writeString("0.00");
      outputStream.writeSpace();

      // The field widths in this entry add up to 26 characters (1+4+4+1+3+4+1+8), the same width
      // as the blank slots the station writes for unused channels.
      double durationInSeconds = Time.nanosToSeconds((double) timeRange.getSpan());
      outputStream.writeDouble(durationInSeconds, 8, 2);
   }

   public void writeChannel(TimeRange timeRange, final ToSeisanOutputStream outputStream)
         throws Exception
   {
      List<DataConverterTempFile> tempFiles = getTempFilesOrEmptyList(timeRange);
      // Files starting at or after the range end are skipped. Every remaining temp file gets its
      // own header and data record, so one channel can write several records.
      Collections.sort(tempFiles);

      for (final DataConverterTempFile tempFile : tempFiles)
      {
         if (tempFile.getStartTime() < timeRange.getEnd())
         {
            writeChannelHeader(timeRange, outputStream, tempFile);
            writeChannelData(timeRange, outputStream, tempFile);
         }
      }
   }

   protected void writeChannelData(TimeRange timeRange, DataConverterOutputStream outputStream,
                                   DataConverterTempFile temp) throws Exception
   {
      // Each sample is written as a four-byte int, so 2000 samples give 8000, which is written
      // before and after the data as its record length.
      int numBytes = temp.getNumberOfSamples(timeRange) * 4;
      outputStream.writeInt(numBytes);
      temp.copyInts(timeRange, outputStream);
      outputStream.writeInt(numBytes);
   }

   protected void writeChannelHeader(TimeRange timeRange, ToSeisanOutputStream outputStream,
                                     DataConverterTempFile temp) throws IOException
   {
      outputStream.writeInt(SIZE_OF_CHANNEL_HEADER);
      outputStream.writeString(getStationName(), 5);
      outputStream.writeString(getChannelName(), 4);
      outputStream.writeWaveformTime(
            new Date(Time.nanosToMillis(temp.getFirstSampleTime(timeRange))));
      outputStream.writeSpace();
      outputStream.writeDouble(temp.getSampleRate().getSampleRateAsDouble(), 7, 2);
      outputStream.writeSpace();
      // The sample count goes through writeDouble with zero decimals so that it fills a
      // six-character field.
      outputStream.writeDouble(temp.getNumberOfSamples(timeRange), 6, 0);
      outputStream.writeSpaces(26);
      outputStream.writeString(String.valueOf(4));
      outputStream.writeSpaces(963);
      outputStream.writeInt(SIZE_OF_CHANNEL_HEADER);
   }

   protected int getSecondsPerFile()
   {
      return m_secondsPerFile;
   }

   protected void setSecondsPerFile(int secondsPerFile)
   {
      m_secondsPerFile = secondsPerFile;
   }
}
