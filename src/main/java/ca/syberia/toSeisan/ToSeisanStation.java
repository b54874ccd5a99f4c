/*
 * Writes one station's Seisan output. For each requested time range it steps through windows of
 * maxTimeInFile seconds, and for each window it writes a waveform file under WAV and an S-file
 * under REA, both in station/year/month folders below the base directory. A waveform file holds a
 * first header line, a blank line, and channel entries packed three to a record, followed by each
 * channel's own records. The S-file names the waveform file by formatting the same start time with
 * the waveform name pattern. All date formats are created lazily, kept per instance and set to
 * GMT.
 */
package ca.syberia.toSeisan;

import ca.syberia.dataConverter.AbstractDataConverterChannel;
import ca.syberia.dataConverter.AbstractDataConverterStation;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ToSeisanStation extends AbstractDataConverterStation<ToSeisanChannel>
{
   /**
    * With all formats fixed to GMT, file names and year/month folders do not depend on the host
    * time zone.
    */
   private static final String TIME_ZONE = "GMT";
   private static final String BASE_SFILE_DIR = "REA";
   private static final String BASE_WAVEFORM_DIR = "WAV";
   private static final String YEAR_FORMAT = "yyyy";
   private static final String MONTH_FORMAT = "MM";
   /**
    * The quoted L and S are literal characters: day, hour-minute, second, then L, a dot, S, year
    * and month.
    */
   private static final String SFILE_FORMAT = "dd-HHmm-ss'L'.'S'yyyyMM";
   private static final String WAVEFORM_FILE_FORMAT = "yyyy-MM-dd-HHmm-ss";
   private static final String LINE_7 = "STAT SP IPHASW D HRMM SECON CODA AMPLIT PERI AZIMU VELO AIN AR TRES W  DIS CAZ7";

   private static final int SIZE_EVENT_HEADER = 80;
   private static final int SIZE_EVENT_CHANNEL_HEADER = 80;
   private static final int MIN_CHANNELS_PER_WAVEFORM_FILE = 30;

   private SimpleDateFormat m_yearFormat;
   private SimpleDateFormat m_monthFormat;
   private SimpleDateFormat m_sfileFormat;
   private SimpleDateFormat m_waveformFileFormat;
   private int m_maxTimeInFile;

   public ToSeisanStation(ComponentId component, int maxTimeInFile, TimeRange timeRange)
   {
      super(component, timeRange);
      setMaxTimeInFile(maxTimeInFile);
   }

   @Override
   public ToSeisanChannel createChannel(ComponentId component)
   {
      return new ToSeisanChannel(component, getMaxTimeInFile());
   }

   public void writeSeisanFiles(String baseDirectory) throws Exception
   {
      for (TimeRange timeRange : getTimeRangeList())
      {
         writeSeisanFiles(timeRange, baseDirectory);
      }
   }

   protected void writeSeisanFiles(TimeRange timeRange, String baseDirectory)
         throws Exception
   {
      double startTime = Time.nanosToSeconds((double) timeRange.getStart());
      // calculateTempFileTime picks the first window start from the range start and the file
      // length. The loop then steps by whole file lengths until a start reaches the range end, so
      // maxTimeInFile must be positive.
      long startSeisanInfoTimeInSeconds = AbstractDataConverterChannel
            .calculateTempFileTime(startTime, getMaxTimeInFile());

      long endSeisanInfoTimeInSeconds;

      while (Time.secondsToNanos(startSeisanInfoTimeInSeconds) < timeRange.getEnd())
      {
         endSeisanInfoTimeInSeconds = startSeisanInfoTimeInSeconds + getMaxTimeInFile();

         // Each window is clipped to the range, so the first and last files can be shorter than
         // maxTimeInFile.
         TimeRange timeRangeToWrite = getTimeRangeToWrite(timeRange,
               startSeisanInfoTimeInSeconds, endSeisanInfoTimeInSeconds);

         writeWaveformFile(timeRangeToWrite, baseDirectory);

         // The S-file is named from the clipped start, the same instant used to name the waveform
         // file.
         writeSFile(timeRangeToWrite.getStart(), baseDirectory);

         startSeisanInfoTimeInSeconds = endSeisanInfoTimeInSeconds;
      }
   }

   protected TimeRange getTimeRangeToWrite(TimeRange timeRange,
         long startSeisanInfoTimeInSeconds, long endSeisanInfoTimeInSeconds)
   {
      long endTime = Time.secondsToNanos(endSeisanInfoTimeInSeconds);
      long startTime = Time.secondsToNanos(startSeisanInfoTimeInSeconds);

      // Clip the file interval to the requested time range
      if (endTime > timeRange.getEnd())
      {
         endTime = timeRange.getEnd();
      }

      if (startTime < timeRange.getStart())
      {
         startTime = timeRange.getStart();
      }

      return new InclusiveExclusiveTimeRange(startTime, endTime);
   }

   protected void writeWaveformFile(TimeRange timeRange, String baseDirectory)
         throws Exception
   {
      Date date = timeRange.getStartDate();
      File stationDirectory = getWaveformDirectory(date, baseDirectory);
      File file = new File(stationDirectory, getWaveformFileName(date));
      try (ToSeisanOutputStream stream = new ToSeisanOutputStream(file))
      {
         writeEventFileHeader(timeRange, stream);
         writeChannels(timeRange, stream);
      }
   }

   protected void writeChannels(TimeRange timeRange, final ToSeisanOutputStream stream)
         throws Exception
   {
      for (ToSeisanChannel channel : getChannels().values())
      {
         channel.writeChannel(timeRange, stream);
      }
   }

   protected void writeEventFileHeaderLine3To12(TimeRange timeRange,
         ToSeisanOutputStream outputStream) throws IOException
   {
      // Entries 0, 3, 6 and so on open a record with the 80 marker, and entries 2, 5, 8 and so on
      // close it after two spaces, so three 26-character entries plus 2 spaces fill 80 bytes.
      // channelNumber advances only on the closing call, so the opening and closing checks see the
      // same index.
      int channelNumber = 0;
      for (ToSeisanChannel currentChannel : getChannels().values())
      {
         writeChannelLineSize(outputStream, channelNumber, 0);
         currentChannel.writeEventChannelHeader(timeRange, outputStream);
         writeChannelLineSize(outputStream, channelNumber++, 2);
      }

      // Pad with blank channel entries up to the minimum count
      for (int i = channelNumber; i < MIN_CHANNELS_PER_WAVEFORM_FILE; i++)
      {
         writeChannelLineSize(outputStream, i, 0);
         // A blank slot is 26 spaces, the width of a real channel entry.
         outputStream.writeSpaces(26);
         writeChannelLineSize(outputStream, i, 2);
      }
   }

   protected void writeChannelLineSize(ToSeisanOutputStream outputStream,
         int channelNumber, int mod) throws IOException
   {
      // Called with mod 0 it opens a record, with mod 2 it closes one, and for any other index it
      // writes nothing.
      if ((channelNumber % 3) == mod)
      {
         if (mod == 2)
         {
            outputStream.writeSpaces(2);
         }
         outputStream.writeInt(SIZE_EVENT_HEADER);
      }
   }

   protected void writeEventFileHeader(TimeRange timeRange,
         ToSeisanOutputStream outputStream) throws IOException
   {
      writeEventFileHeaderLine1(timeRange, outputStream);
      writeEventFileHeaderLine2(outputStream);
      writeEventFileHeaderLine3To12(timeRange, outputStream);
   }

   protected void writeEventFileHeaderLine1(TimeRange timeRange,
         ToSeisanOutputStream outputStream) throws IOException
   {
      // The network, a space and the station name share a 29-character field, followed by the
      // channel count padded to three characters, such as "  3".
      String prefix = getComponentId().getNetwork() + " " + getStationName();
      outputStream.writeInt(SIZE_EVENT_HEADER);
      outputStream.writeSpace();
      outputStream.writeString(prefix, 29);
      outputStream.writeString(getNumberOfChannelsWithSpaces());
      outputStream.writeWaveformTime(timeRange.getStartDate());
      outputStream.writeSpace();
      double seconds = Time.nanosToSeconds((double) timeRange.getSpan());
      // The file span in seconds with three decimals, for example 600.000 for a ten-minute window.
      outputStream.writeDouble(seconds, 9, 3);
      outputStream.writeSpaces(11);
      outputStream.writeInt(SIZE_EVENT_HEADER);
   }

   protected void writeEventFileHeaderLine2(ToSeisanOutputStream outputStream)
         throws IOException
   {
      outputStream.writeInt(SIZE_EVENT_HEADER);
      outputStream.writeSpaces(SIZE_EVENT_HEADER);
      outputStream.writeInt(SIZE_EVENT_HEADER);
   }

   protected void writeSFile(long startTime, String baseDirectory) throws IOException
   {
      // startTime is in nanoseconds and is reduced to milliseconds for Date.
      Date date = new Date(Time.nanosToMillis(startTime));
      File stationDirectory = getSFileDirectory(date, baseDirectory);
      File file = new File(stationDirectory, getSFileName(date));
      try (ToSeisanOutputStream stream = new ToSeisanOutputStream(file))
      {
         writeSFileLine1(date, stream);
         writeSFileLineI(date, stream);
         writeSFileLine6(date, stream);
         writeSFileLine7(stream);
      }
   }

   protected void writeSFileLine6(Date date, ToSeisanOutputStream stream)
         throws IOException
   {
      stream.writeSpace();
      // The name is padded to 78 characters, so with the leading space the type character lands at
      // position 80.
      stream.writeString(getWaveformFileName(date), 78);
      stream.writeString("6");
      stream.writeEndOfLine();
   }

   protected void writeSFileLineI(Date date, ToSeisanOutputStream stream)
         throws IOException
   {
      stream.writeSpace();
      stream.writeString("ACTION:NEW");
      stream.writeSpace();
      // The action time is the wall clock at write time, so rerunning a conversion changes this
      // line even with the same input.
      stream.writeActionTime(new Date(System.currentTimeMillis()));
      stream.writeSpace();
      stream.writeString("OP:nmx");
      stream.writeSpaces(2);
      stream.writeString("STATUS:");
      stream.writeSpaces(15);
      stream.writeString("ID:");
      stream.writeIDTime(date);
      stream.writeSpaces(5);
      stream.writeString("I");
      stream.writeEndOfLine();
   }

   protected void writeSFileLine7(ToSeisanOutputStream stream) throws IOException
   {
      stream.writeSpace();
      stream.writeString(LINE_7);
      stream.writeEndOfLine();
   }

   protected void writeSFileLine1(Date date, ToSeisanOutputStream stream)
         throws IOException
   {
      stream.writeSpace();
      stream.writeSFileTime(date);
      stream.writeSpace();
      stream.writeString("L");
      stream.writeSpaces(57);
      stream.writeString("1");
      stream.writeEndOfLine();
   }

   protected String getWaveformFileName(Date date)
   {
      // For station ab with three channels the name ends in S.AB______3: the station padded to
      // AB___, followed by the count padded to ___3.
      return getWaveformFileFormat().format(date) + "S." + getStationName()
            + getNumberOfChannelsWithUnderscores();
   }

   protected String getNumberOfChannelsWithUnderscores()
   {
      String numberOfChannels = String.valueOf(getChannels().size());
      // Counts that already have four or more digits are left unpadded.
      while (numberOfChannels.length() < 4)
      {
         numberOfChannels = "_" + numberOfChannels;
      }
      return numberOfChannels;
   }

   protected String getNumberOfChannelsWithSpaces()
   {
      String numberOfChannels = String.valueOf(getChannels().size());
      while (numberOfChannels.length() < 3)
      {
         numberOfChannels = " " + numberOfChannels;
      }
      return numberOfChannels;
   }

   protected String getSFileName(Date date)
   {
      return getSFileFormat().format(date);
   }

   protected File getSFileDirectory(Date date, String baseDirectory)
   {
      String fileSeparator = System.getProperty("file.separator");
      String name = baseDirectory + fileSeparator + BASE_SFILE_DIR + fileSeparator
            + getStationName() + fileSeparator + getYear(date) + fileSeparator
            + getMonth(date);
      File file = new File(name);
      // mkdirs builds the whole station/year/month chain before a file is opened inside it.
      file.mkdirs();
      return file;
   }

   protected File getWaveformDirectory(Date date, String baseDirectory)
   {
      String fileSeparator = System.getProperty("file.separator");
      String name = baseDirectory + fileSeparator + BASE_WAVEFORM_DIR + fileSeparator
            + getStationName() + fileSeparator + getYear(date) + fileSeparator
            + getMonth(date);
      File file = new File(name);
      file.mkdirs();
      return file;
   }

   private String getYear(Date time)
   {
      return getYearFormat().format(time);
   }

   private SimpleDateFormat getSFileFormat()
   {
      if (m_sfileFormat == null)
      {
         m_sfileFormat = new SimpleDateFormat(SFILE_FORMAT);
         m_sfileFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
      }
      return m_sfileFormat;
   }

   private SimpleDateFormat getWaveformFileFormat()
   {
      if (m_waveformFileFormat == null)
      {
         m_waveformFileFormat = new SimpleDateFormat(WAVEFORM_FILE_FORMAT);
         m_waveformFileFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
      }
      return m_waveformFileFormat;
   }

   private SimpleDateFormat getYearFormat()
   {
      if (m_yearFormat == null)
      {
         m_yearFormat = new SimpleDateFormat(YEAR_FORMAT);
         m_yearFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
      }
      return m_yearFormat;
   }

   private String getMonth(Date time)
   {
      return getMonthFormat().format(time);
   }

   private SimpleDateFormat getMonthFormat()
   {
      if (m_monthFormat == null)
      {
         m_monthFormat = new SimpleDateFormat(MONTH_FORMAT);
         m_monthFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
      }
      return m_monthFormat;
   }

   public String getStationName()
   {
      String name = getComponentId().getStation().toUpperCase();
      // Names shorter than five characters are padded with underscores, so ab becomes AB___, while
      // longer names are kept whole.
      while (name.length() < 5)
      {
         name = name + "_";
      }
      return name;
   }

   private int getMaxTimeInFile()
   {
      return m_maxTimeInFile;
   }

   private void setMaxTimeInFile(int maxTimeInFile)
   {
      m_maxTimeInFile = maxTimeInFile;
   }
}
