package ca.syberia.util;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Writes numbered log lines to standard error and, while one is open, to a log file. Errors and
 * warnings always show; info, verbose and debug lines show up to the chosen verbosity.
 */
public final class Log
{
   public enum Verbosity
   {
      INFO, VERBOSE, DEBUG
   }

   private static Verbosity s_verbosity = Verbosity.INFO;
   private static PrintStream s_logFile;

   private Log()
   {
   }

   public static void setVerbosity(Verbosity verbosity)
   {
      s_verbosity = verbosity;
   }

   /**
    * Any case is accepted; an unknown name gives a warning and keeps the current verbosity.
    */
   public static Verbosity parseVerbosity(String name)
   {
      try
      {
         return Verbosity.valueOf(name.toUpperCase());
      }
      catch (IllegalArgumentException e)
      {
         warning(Log.class, 1, "Unknown log level " + name + ", keeping " + s_verbosity);
         return s_verbosity;
      }
   }

   public static synchronized void openLogFile(String fileName) throws FileNotFoundException
   {
      closeLogFile();
      s_logFile = new PrintStream(fileName);
   }

   public static synchronized void closeLogFile()
   {
      if (s_logFile != null)
      {
         s_logFile.close();
         s_logFile = null;
      }
   }

   public static void error(Class<?> source, int number, String message)
   {
      write("ERROR", source, number, message);
   }

   public static void warning(Class<?> source, int number, String message)
   {
      write("WARNING", source, number, message);
   }

   public static void info(Class<?> source, int number, String message)
   {
      log(Verbosity.INFO, source, number, message);
   }

   public static void verbose(Class<?> source, int number, String message)
   {
      log(Verbosity.VERBOSE, source, number, message);
   }

   public static void debug(Class<?> source, int number, String message)
   {
      log(Verbosity.DEBUG, source, number, message);
   }

   private static void log(Verbosity level, Class<?> source, int number, String message)
   {
      if (level.compareTo(s_verbosity) <= 0)
      {
         write(level.name(), source, number, message);
      }
   }

   private static synchronized void write(String level, Class<?> source, int number,
         String message)
   {
      String line = level + " " + source.getSimpleName() + " " + number + ": " + message;
      System.err.println(line);
      if (s_logFile != null)
      {
         s_logFile.println(line);
      }
   }
}
