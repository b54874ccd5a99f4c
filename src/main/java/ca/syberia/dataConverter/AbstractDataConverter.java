package ca.syberia.dataConverter;

import ca.syberia.miniSeed.SeedRecordReader;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the data records of SEED volumes, or of miniSEED-only files, into stations and channels,
 * then has the subclass write them in its format. Stations are keyed by network and station code.
 */
public abstract class AbstractDataConverter<S extends AbstractDataConverterStation<C>,
      C extends AbstractDataConverterChannel>
{
   private static final String SEED_SUFFIX = ".seed";
   private static final String LOG_SUFFIX = ".log";

   private final List<File> m_inputFiles;
   private final boolean m_createLog;
   private boolean m_miniSeedFileOnly;
   private TimeRange m_timeRange;
   private final Map<String, S> m_stations = new LinkedHashMap<String, S>();

   public AbstractDataConverter(List<File> inputFiles, boolean createLog, boolean miniSeedOnlyFile)
   {
      m_inputFiles = inputFiles;
      m_createLog = createLog;
      m_miniSeedFileOnly = miniSeedOnlyFile;
   }

   public AbstractDataConverter(File inputFile, boolean createLog, boolean miniSeedOnlyFile)
   {
      this(Collections.singletonList(inputFile), createLog, miniSeedOnlyFile);
   }

   /**
    * The name of the version resource, found beside the converter class.
    */
   public abstract String getVersionFile();

   public abstract String getFormatConversionName();

   protected abstract void writeFilesToFormat() throws Exception;

   /**
    * Throws when the first line of the version file is not this format's.
    */
   protected abstract void checkFormatSpecificHeaderInfo(String header) throws Exception;

   protected abstract S createStation(ComponentId componentId);

   public Map<String, S> getStations()
   {
      return m_stations;
   }

   public TimeRange getTimeRange()
   {
      return m_timeRange;
   }

   public void setTimeRange(TimeRange timeRange)
   {
      m_timeRange = timeRange;
   }

   public void setMiniSeedFileOnly(boolean miniSeedFileOnly)
   {
      m_miniSeedFileOnly = miniSeedFileOnly;
   }

   /**
    * Checks the version file, reads every input, then writes the output. Errors are logged, not
    * thrown.
    */
   public void doConversion()
   {
      try
      {
         if (m_createLog)
         {
            Log.openLogFile(getFormatConversionName() + LOG_SUFFIX);
         }
         String version = readVersion();
         checkFormatSpecificHeaderInfo(version);
         Log.info(AbstractDataConverter.class, 1, version);

         int records = 0;
         for (File file : getSeedFiles())
         {
            records += readFile(file);
         }
         Log.info(AbstractDataConverter.class, 2, "Read " + records + " data records of "
               + m_stations.size() + " stations");
         writeFilesToFormat();
         Log.info(AbstractDataConverter.class, 3, "Wrote " + m_stations.size()
               + " stations as " + getFormatConversionName());
      }
      catch (Exception e)
      {
         Log.error(AbstractDataConverter.class, 4, "Conversion stopped: " + e.getMessage());
      }
      finally
      {
         Log.closeLogFile();
      }
   }

   private String readVersion() throws Exception
   {
      InputStream input = getClass().getResourceAsStream(getVersionFile());
      if (input == null)
      {
         throw new Exception("Missing version file " + getVersionFile());
      }
      try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(input, StandardCharsets.US_ASCII)))
      {
         return reader.readLine();
      }
   }

   /**
    * The inputs, with each directory standing for its files ending in .seed.
    */
   private List<File> getSeedFiles()
   {
      List<File> files = new ArrayList<File>();
      for (File input : m_inputFiles)
      {
         File[] seedFiles = input.listFiles((dir, name) -> name.endsWith(SEED_SUFFIX));
         if (seedFiles == null)
         {
            files.add(input);
         }
         else
         {
            Arrays.sort(seedFiles);
            files.addAll(Arrays.asList(seedFiles));
         }
      }
      return files;
   }

   /**
    * Reads a file's data records into their stations and channels. A file that cannot be read is
    * logged and the other inputs still convert.
    */
   private int readFile(File file)
   {
      Log.verbose(AbstractDataConverter.class, 5, "Reading " + file);
      int records = 0;
      try (InputStream input = new BufferedInputStream(new FileInputStream(file)))
      {
         SeedRecordReader reader = new SeedRecordReader(input, m_miniSeedFileOnly);
         while (reader.next())
         {
            ComponentId componentId = reader.getComponentId();
            Log.debug(AbstractDataConverter.class, 6, componentId + " at "
                  + reader.getStartTime() + " ns, " + reader.getSamples().length + " samples");
            S station = m_stations.computeIfAbsent(
                  componentId.getNetwork() + "." + componentId.getStation(),
                  key -> createStation(componentId));
            station.getChannel(componentId).addSamples(reader.getSampleRate(),
                  reader.getStartTime(), reader.getSamples());
            records++;
         }
      }
      catch (Exception e)
      {
         Log.error(AbstractDataConverter.class, 7, "Cannot read " + file + ": " + e);
      }
      return records;
   }
}
