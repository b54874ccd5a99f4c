/*
 * Converts SEED or mini-SEED input into Seisan waveform files and S-files under a Seisan root
 * directory. The root is either passed in or resolved from the SEISAN_TOP system property, then
 * the environment variable of the same name, then a default path. writeFilesToFormat hands that
 * root to every station. createStation gives each new station the current maximum file length,
 * which setTimeRange recomputes from the requested range, so the range must be set before stations
 * are created if they are to use the new length. main turns a command line into an instance and
 * runs doConversion.
 */
package ca.syberia.toSeisan;

import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.File;
import java.util.List;

public class ToSeisan extends AbstractDataConverter<ToSeisanStation, ToSeisanChannel>
{
   /**
    * Starting file length in seconds; it stays in use until setTimeRange or setMaxTimeInFile
    * replaces it.
    */
   public static final int DEFAULT_MAX_TIME_IN_FILE_IN_SECONDS = 1200;
   public static final String SEISAN_TOP = "SEISAN_TOP";

   private static final String DEFAULT_SEISAN_DIR = "seismo";
   private static final String VERSION_FILE = "ToSeisan-version";
   private static final String FORMAT_NAME = "ToSeisan";
   private static final String SEISAN = "SEISAN";
   /**
    * Offset in the input header where the six characters of SEISAN must appear, so
    * checkFormatSpecificHeaderInfo compares characters 10 through 15.
    */
   private static final int SEISAN_POSITION = 10;

   private String m_seisanDir;

   private int m_maxTimeInFile = DEFAULT_MAX_TIME_IN_FILE_IN_SECONDS;

   public ToSeisan(List<File> inputFiles)
   {
      this(inputFiles, true);
   }

   public ToSeisan(List<File> inputFiles, boolean createLog)
   {
      this(inputFiles, createLog, false);
   }

   public ToSeisan(List<File> inputFiles, boolean createLog, boolean isMiniSeedOnlyFile)
   {
      super(inputFiles, createLog, isMiniSeedOnlyFile);
      // Resolving the root here can create a directory on disk, because isPathValid calls mkdirs
      // when the SEISAN_TOP path is missing.
      setSeisanDir(getSeisanRootDirectory());
   }

   public ToSeisan(String seedFileName, String seisanDir)
   {
      this(new File(seedFileName), seisanDir);
   }

   public ToSeisan(File seedFile, String seisanDir)
   {
      this(seedFile, seisanDir, true);
   }

   public ToSeisan(File seedFile, String seisanDir, boolean createLog)
   {
      this(seedFile, seisanDir, createLog, false);
   }

   public ToSeisan(File seedFile, String seisanDir, boolean createLog, boolean isMiniSeedOnlyFile)
   {
      super(seedFile, createLog, isMiniSeedOnlyFile);
      setSeisanDir(seisanDir);
   }

   public String getVersionFile()
   {
      return VERSION_FILE;
   }

   public String getFormatConversionName()
   {
      return FORMAT_NAME;
   }

   protected void writeFilesToFormat() throws Exception
   {
      for (ToSeisanStation station : getStations().values())
      {
         station.writeSeisanFiles(getSeisanDirectory());
      }
   }

   protected void checkFormatSpecificHeaderInfo(String header) throws Exception
   {
      // The header must be at least 16 characters long, otherwise substring throws before the
      // comparison is reached.
      String seisanString = header.substring(SEISAN_POSITION, SEISAN_POSITION + SEISAN.length());
      if (!seisanString.equals(SEISAN))
      {
         throw new Exception("Improper Seisan format type.");
      }
   }

   @Override
   protected ToSeisanStation createStation(ComponentId componentId)
   {
      // The station keeps its own copy of the file length, so a later setMaxTimeInFile call does
      // not reach stations that already exist.
      return new ToSeisanStation(componentId, getMaxTimeInFile(), getTimeRange());
   }

   protected String getSeisanDirectory()
   {
      return m_seisanDir;
   }

   protected void setSeisanDir(String seisanDir)
   {
      m_seisanDir = seisanDir;
   }

   public static void main(String[] args)
   {
      if (args.length < 1)
      {
         printUsage();
         System.exit(1);
      }
      parseArguments(args).doConversion();
   }

   protected static void printUsage()
   {
      System.out.println("Usage: [StoreData|MiniSeed]ToSeisan Input [options]");
      System.out.println("Input - File or Directory to convert.");
      System.out.println("        For a directory it will convert all the files with "
            + "the suffix .seed");
      System.out.println(" ");
      System.out.println("Options:");
      System.out.println("    log=[INFO|VERBOSE|DEBUG]");
      System.out.println("        Sets the log verbosity.");
   }

   protected static ToSeisan parseArguments(String[] args)
   {
      // The directory is passed as null and set on the next line, because the constructor that
      // takes a file name does not resolve the root itself.
      ToSeisan toSeisan = new ToSeisan(args[0], null);
      toSeisan.setSeisanDir(ToSeisan.getSeisanRootDirectory());

      for (int i = 1; i < args.length; i++)
      {
         String arg = args[i];
         int equalPosition = arg.indexOf("=");
         // Arguments containing an equals sign are treated as options, and any option name other
         // than log is ignored without an error.
         if (equalPosition != -1)
         {
            String option = arg.substring(0, equalPosition);
            if (option.equalsIgnoreCase("log"))
            {
               String level = arg.substring(equalPosition + 1);
               Log.setVerbosity(Log.parseVerbosity(level));
            }
         }
         else if (arg.equals("x45ms"))
         {
            // x45ms is the only bare argument accepted; it sets the mini-SEED-only flag on the
            // converter.
            toSeisan.setMiniSeedFileOnly(true);
         }
         else
         {
            Log.error(ToSeisan.class, 5,
                  "Unexpected option in the command line: " + arg);
            printUsage();
            System.exit(1);
         }
      }
      return toSeisan;
   }

   /**
    * The system property wins over the environment variable. The default path is returned without
    * validation. A found value must pass isPathValid and gets a trailing separator, so
    * /data/seisan becomes /data/seisan/.
    */
   public static String getSeisanRootDirectory()
   {
      String seisanRootDir = System.getProperty(SEISAN_TOP);

      if (seisanRootDir == null)
      {
         seisanRootDir = System.getenv(SEISAN_TOP);

         if (seisanRootDir == null)
         {
            String path = getDefaultSeisanDir();

            Log.warning(ToSeisan.class, 1, "No Environment variable " + SEISAN_TOP
                  + " is set, using " + path);
            return path;
         }
      }

      if (isPathValid(seisanRootDir) == false)
      {
         String path = getDefaultSeisanDir();

         Log.warning(ToSeisan.class, 2, "The value of the environment variable "
               + SEISAN_TOP + " is invalid, using " + path);
         return path;
      }

      int lastChar = seisanRootDir.length() - 1;
      if (seisanRootDir.charAt(lastChar) != File.separatorChar)
      {
         seisanRootDir += File.separator;
      }
      return seisanRootDir;
   }

   private static boolean isPathValid(String seisanRootDir)
   {
      if (seisanRootDir.isEmpty() == true)
      {
         Log.warning(ToSeisan.class, 4, "The environment variable " + SEISAN_TOP
               + " is set to empty");
         return false;
      }

      File seisanDir = new File(seisanRootDir);

      if (seisanDir.exists())
      {
         return true;
      }
      // Validation has a side effect: a missing directory is created, along with its parents.
      if (seisanDir.mkdirs())
      {
         return true;
      }

      Log.warning(ToSeisan.class, 3,
            "Cannot create the directory specified by the environment variable "
                  + SEISAN_TOP + "=" + seisanRootDir);
      return false;
   }

   private static String getDefaultSeisanDir()
   {
      // Builds a path at the file-system root, for example /seismo/ where the separator is a
      // slash.
      return File.separator + DEFAULT_SEISAN_DIR + File.separator;
   }

   public int getMaxTimeInFile()
   {
      return m_maxTimeInFile;
   }

   public void setMaxTimeInFile(int maxTimeInFile)
   {
      m_maxTimeInFile = maxTimeInFile;
   }

   @Override
   public void setTimeRange(TimeRange timeRange)
   {
      super.setTimeRange(timeRange);
      // The span in whole seconds becomes the base file length, and it is raised by one second
      // when the start falls between whole seconds.
      int timeInterval = (int) Time.nanosToSeconds(timeRange.getSpan());

      double startSeconds = Time.nanosToSeconds((double) timeRange.getStart());
      long startSecondsLong = Time.nanosToSeconds(timeRange.getStart());

      if ((startSeconds - startSecondsLong) > 0.000000001)
      {
         timeInterval += 1;
      }

      // The file length is fitted to the start's offset within the day (86400 seconds). For a 600
      // s span, a start at 3600 s divides evenly and gives 600, and a start at 300 s is below the
      // span and gives 900. A start at 3630 s gives 600 + (3630 - 600 + 1) / 2 = 600 + 1515 =
      // 2115.
      int timeSinceMidnight = (int) (startSecondsLong % 86400);
      // timeInterval is the divisor here, so it must be nonzero.
      if ((timeSinceMidnight % timeInterval) == 0)
      {
         setMaxTimeInFile(timeInterval);
      }
      else if (timeSinceMidnight < timeInterval)
      {
         setMaxTimeInFile(timeInterval + timeSinceMidnight);
      }
      else
      {
         int largestFullBlockStartsAt = timeSinceMidnight - timeInterval + 1;
         setMaxTimeInFile(timeInterval + (largestFullBlockStartsAt / 2));
      }
   }
}
