/*
 * Builds tiny SEED volumes and miniSEED files byte by byte, runs ToSeisan on them through main or
 * its constructors, and reads the resulting Seisan tree back. Every test shares the temporary root
 * that setSeisanTop points SEISAN_TOP at, so output lands under REA and WAV there. capture swaps
 * System.err to collect the log text. The checks compare file names, header text and decoded
 * samples with the samples that went in.
 */
package ca.syberia.toSeisan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ToSeisan on small SEED and miniSEED input made here, and reads the Seisan files back.
 */
public class ToSeisanTest
{
   /** 2010-02-27 06:50:00 UTC. */
   private static final long START = 1267253400L;
   /**
    * Byte size of every record made by text and record; it equals 2^9, the length exponent written
    * into blockette 1000.
    */
   private static final int RECORD_LENGTH = 512;

   @Rule
   public TemporaryFolder m_folder = new TemporaryFolder();
   private File m_root;

   @Before
   public void setSeisanTop() throws IOException
   {
      // A fresh root per test, so counts such as the WAV listing or an empty root only see that
      // test's output.
      m_root = m_folder.newFolder("seisan");
      System.setProperty(ToSeisan.SEISAN_TOP, m_root.getPath());
   }

   @After
   public void resetSettings()
   {
      System.clearProperty(ToSeisan.SEISAN_TOP);
      // Restores verbosity because the log=debug run changes it, and later tests expect the
      // default level.
      Log.setVerbosity(Log.Verbosity.INFO);
   }

   @Test
   public void fullSeedVolumeWithTwoChannelsConverts() throws Exception
   {
      int[] vertical = samples(0, 100);
      int[] north = samples(500, 100);
      File seed = write("volume.seed", volumeHeader(), controlHeader(),
            record("ST1", "BHZ", START, vertical, ByteOrder.BIG_ENDIAN),
            record("ST1", "BHN", START + 30, north, ByteOrder.BIG_ENDIAN));

      run(seed.getPath());

      // The event file name follows the first record's start time, 06:50:00 on 2010-02-27.
      assertTrue(new File(m_root, "REA/ST1__/2010/02/27-0650-00L.S201002").isFile());
      List<String> headers = new ArrayList<String>();
      List<int[]> data = readWaveform("ST1__", "2010-02-27-0650-00S.ST1_____2", headers);
      assertEquals(2, data.size());
      assertTrue(headers.get(0).startsWith("ST1  BHZ 110 058 02 27 06 50 00.000"));
      // Columns 44 to 50 of a channel header hold its sample count, here the 100 samples written.
      assertEquals("100", headers.get(0).substring(44, 50).trim());
      // The north channel starts 30 s later, so its header shows 06 50 30.000.
      assertTrue(headers.get(1).startsWith("ST1  BHN 110 058 02 27 06 50 30.000"));
      assertArrayEquals(vertical, data.get(0));
      assertArrayEquals(north, data.get(1));
   }

   @Test
   public void folderConvertsItsSeedFilesOnly() throws Exception
   {
      File folder = m_folder.newFolder("input");
      write("input/a.seed", volumeHeader(), record("AAA", "HHZ", START, samples(0, 10),
            ByteOrder.BIG_ENDIAN));
      write("input/b.seed", volumeHeader(), record("BBB", "HHZ", START, samples(0, 10),
            ByteOrder.BIG_ENDIAN));
      write("input/c.txt", volumeHeader(), record("CCC", "HHZ", START, samples(0, 10),
            ByteOrder.BIG_ENDIAN));
      // The .seed extension makes this file a candidate although its bytes are not SEED, which
      // drives the error line checked below.
      write("input/d.seed", "not a SEED volume".getBytes(StandardCharsets.US_ASCII));

      String log = run(folder.getPath());

      // c.txt is a valid volume but its extension keeps it out, so only two station folders
      // appear.
      assertEquals(Arrays.asList("AAA__", "BBB__"), Arrays.asList(new File(m_root, "WAV").list())
            .stream().sorted().toList());
      assertTrue(log.contains("ERROR AbstractDataConverter 7: Cannot read " + folder
            + File.separator + "d.seed"));
   }

   @Test
   public void miniSeedOnlyFileConvertsWithX45ms() throws Exception
   {
      int[] first = samples(-50, 100);
      int[] second = samples(50, 60);
      File mseed = write("data.mseed",
            record("ST2", "LHZ", START + 0.045, first, ByteOrder.LITTLE_ENDIAN),
            record("ST2", "LHZ", START + 100, second, ByteOrder.LITTLE_ENDIAN));

      // The option is passed to main as is, after the input path.
      run(mseed.getPath(), "x45ms");

      List<int[]> data = readWaveform("ST2__", "2010-02-27-0650-00S.ST2_____1",
            new ArrayList<String>());
      // The 100 samples from -50 and the 60 from 50 come out as one run from -50 to 109, so both
      // records end up in the first channel.
      assertArrayEquals(IntStream.range(-50, 110).toArray(), data.get(0));
      assertTrue(Files.readAllLines(new File(m_root, "REA/ST2__/2010/02/27-0650-00L.S201002")
            .toPath()).get(0).startsWith(" 2010 0227 0650 00.0 L"));
   }

   @Test
   public void logLevelShowsMoreAndLogFileIsWritten() throws Exception
   {
      File seed = write("volume.seed", volumeHeader(),
            record("ST1", "BHZ", START, samples(0, 10), ByteOrder.BIG_ENDIAN));

      String defaultLog = run(seed.getPath());
      // Each run rewrites the log, and only the debug run may contain DEBUG lines.
      String debugLog = run(seed.getPath(), "log=debug");

      assertFalse(defaultLog.contains("DEBUG"));
      assertTrue(debugLog.contains("DEBUG AbstractDataConverter 6: XX.ST1..BHZ"));
      // ToSeisan.log is read from the working directory, not from the temporary root.
      assertTrue(new String(Files.readAllBytes(new File("ToSeisan.log").toPath()))
            .contains("INFO AbstractDataConverter 1: ToSeisan  SEISAN"));
   }

   @Test
   public void noOrUnknownArgumentPrintsUsageAndExits() throws Exception
   {
      // An empty argument list prints usage only; an extra unknown word must also print the
      // unexpected-option message.
      for (String[] args : new String[][] { {}, { "input.seed", "bogus" } })
      {
         List<String> command = new ArrayList<String>(Arrays.asList(
               System.getProperty("java.home") + "/bin/java", "-cp",
               System.getProperty("java.class.path"), ToSeisan.class.getName()));
         command.addAll(Arrays.asList(args));
         // A child JVM lets the exit status of 1 be read without ending the test JVM.
         Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
         String output = new String(process.getInputStream().readAllBytes());
         assertEquals(1, process.waitFor());
         assertTrue(output.contains("Usage: "));
         assertEquals(args.length > 0, output.contains("Unexpected option in the command line"));
      }
   }

   @Test
   public void seisanRootIsPropertyThenEnvironmentThenDefault()
   {
      assertEquals(m_root.getPath() + File.separator, ToSeisan.getSeisanRootDirectory());
      System.clearProperty(ToSeisan.SEISAN_TOP);
      assertEquals(System.getenv(ToSeisan.SEISAN_TOP) + File.separator,
            ToSeisan.getSeisanRootDirectory());
      // An empty property value does not count as set and leads to the /seismo/ default.
      System.setProperty(ToSeisan.SEISAN_TOP, "");
      assertEquals("/seismo/", ToSeisan.getSeisanRootDirectory());
   }

   @Test
   public void wrongOrMissingVersionFileStopsTheConversion() throws Exception
   {
      File seed = write("volume.seed", volumeHeader(),
            record("ST1", "BHZ", START, samples(0, 10), ByteOrder.BIG_ENDIAN));
      for (String versionFile : new String[] { "bad-version", "missing-version" })
      {
         // The anonymous subclass points ToSeisan at a named version file, so the check fails
         // before any output is written.
         String log = capture(() -> new ToSeisan(seed, m_root.getPath(), false)
         {
            @Override
            public String getVersionFile()
            {
               return versionFile;
            }
         }.doConversion());
         assertTrue(log.contains(versionFile.startsWith("bad") ? "Improper Seisan format type."
               : "Missing version file missing-version"));
      }
      // Neither failing run leaves anything under the root.
      assertEquals(0, m_root.list().length);
   }

   @Test
   public void setTimeRangeChoosesSecondsPerFile()
   {
      ToSeisan toSeisan = new ToSeisan(new ArrayList<File>(), false);
      long[][] startAndExpected = { { 3600, 600 }, { 300, 900 }, { 3700, 2150 } };
      for (long[] pair : startAndExpected)
      {
         // START/86400*86400 truncates to midnight UTC, so the starts are 01:00:00, 00:05:00 and
         // 01:01:40; the value is in nanoseconds.
         long start = (START / 86400 * 86400 + pair[0]) * 1000000000L;
         // Each window lasts 600 s, so only the start differs between cases.
         toSeisan.setTimeRange(new InclusiveExclusiveTimeRange(start, start + 600000000000L));
         assertEquals(pair[1], toSeisan.getMaxTimeInFile());
      }
   }

   @Test
   public void windowAcrossTwoFilesWritesOnlyItsSamples() throws Exception
   {
      File first = write("first.seed", volumeHeader(),
            record("ST3", "HHZ", START, samples(0, 100), ByteOrder.BIG_ENDIAN));
      File second = write("second.seed", volumeHeader(),
            record("ST3", "HHZ", START + 100, samples(100, 100), ByteOrder.BIG_ENDIAN));
      ToSeisan toSeisan = new ToSeisan(Arrays.asList(first, second), false);
      // The window runs from START+50 to START+150, exclusive at the end; at 1 Hz it covers
      // samples 50..99 of the first file and 100..149 of the second.
      long windowStart = (START + 50) * 1000000000L;
      toSeisan.setTimeRange(new InclusiveExclusiveTimeRange(windowStart,
            windowStart + 100000000000L));

      toSeisan.doConversion();

      // A single event file shows that the two inputs fill one window.
      assertEquals(1, new File(m_root, "REA/ST3__/2010/02").list().length);
      List<String> headers = new ArrayList<String>();
      List<int[]> data = readWaveform("ST3__", "2010-02-27-0650-50S.ST3_____1", headers);
      // The channel starts at the window start, 06:50:50, with 100 samples at 1.00 Hz.
      assertTrue(headers.get(0).contains("06 50 50.000    1.00    100"));
      assertArrayEquals(samples(50, 100), data.get(0));
   }

   private String run(String... args) throws Exception
   {
      // Returns what main wrote to System.err during the run.
      return capture(() -> ToSeisan.main(args));
   }

   private static String capture(Runnable runnable)
   {
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      System.setErr(new PrintStream(log, true));
      try
      {
         runnable.run();
      }
      finally
      {
         // Restored in finally so a failing run does not leave System.err captured for later
         // tests.
         System.setErr(err);
      }
      return log.toString();
   }

   private static int[] samples(int first, int count)
   {
      // Consecutive ints from first; for example samples(500, 3) gives 500, 501, 502.
      return IntStream.range(first, first + count).toArray();
   }

   private File write(String name, byte[]... records) throws IOException
   {
      File file = new File(m_folder.getRoot(), name);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (byte[] record : records)
      {
         bytes.write(record);
      }
      // Records are concatenated with no padding, so a volume is a plain sequence of 512-byte
      // records.
      Files.write(file.toPath(), bytes.toByteArray());
      return file;
   }

   private static byte[] volumeHeader()
   {
      return text("000001V 010009502.409");
   }

   private static byte[] controlHeader()
   {
      return text("000002A 030");
   }

   private static byte[] text(String start)
   {
      byte[] record = new byte[RECORD_LENGTH];
      // Spaces fill the unused ASCII header area, as SEED expects in text fields.
      Arrays.fill(record, (byte) ' ');
      System.arraycopy(start.getBytes(StandardCharsets.US_ASCII), 0, record, 0, start.length());
      return record;
   }

   /**
    * A 512-byte data record of network XX at 1 Hz, int32 samples, with blockette 1000.
    */
   private static byte[] record(String station, String channel, double startSeconds,
         int[] samples, ByteOrder order)
   {
      LocalDateTime start = LocalDateTime.ofEpochSecond((long) startSeconds, 0, ZoneOffset.UTC);
      // Fields go at fixed offsets of the data header; the buffer's byte order sets how each
      // binary field is stored.
      ByteBuffer record = ByteBuffer.wrap(text(String.format("000003D %-5s  %-3sXX", station,
            channel))).order(order);
      record.putShort(20, (short) start.getYear()).putShort(22, (short) start.getDayOfYear());
      record.put(24, (byte) start.getHour()).put(25, (byte) start.getMinute());
      record.put(26, (byte) start.getSecond()).put(27, (byte) 0)
            .putShort(28, (short) Math.round(startSeconds % 1 * 10000));
      // Sample count, then rate factor 1 and multiplier 1, which give 1 sample per second.
      record.putShort(30, (short) samples.length).putShort(32, (short) 1).putShort(34, (short) 1);
      // Data starts at byte 64 and the first blockette at byte 48.
      record.putShort(44, (short) 64).putShort(46, (short) 48);
      // Blockette 1000 with no next blockette and encoding 3, 32-bit integers.
      record.putShort(48, (short) 1000).putShort(50, (short) 0).put(52, (byte) 3);
      // The word order byte must agree with the buffer order, or the reader would swap the
      // samples; 9 sets the 512-byte length.
      record.put(53, (byte) (order == ByteOrder.BIG_ENDIAN ? 1 : 0)).put(54, (byte) 9);
      // Absolute puts above leave the position at 0, so the relative putInt calls need this seek
      // to the data offset.
      record.position(64);
      for (int sample : samples)
      {
         record.putInt(sample);
      }
      return record.array();
   }

   /**
    * Reads a waveform file past its event header: each channel's header text and samples.
    */
   private List<int[]> readWaveform(String station, String name, List<String> headers)
         throws IOException
   {
      File file = new File(m_root, "WAV/" + station + "/2010/02/" + name);
      List<int[]> data = new ArrayList<int[]>();
      try (DataInputStream input = new DataInputStream(new FileInputStream(file)))
      {
         // DataInputStream reads big-endian, so the lengths and samples below are taken as
         // big-endian.
         input.skipBytes(1056);
         while (input.available() > 0)
         {
            // Each channel is two records, each framed by a 4-byte length before and after: the
            // header text, then the samples.
            byte[] header = new byte[input.readInt()];
            input.readFully(header);
            headers.add(new String(header, StandardCharsets.US_ASCII));
            input.readInt();
            // The data record's length is in bytes; four bytes per int sample give the count.
            int[] samples = new int[input.readInt() / 4];
            for (int i = 0; i < samples.length; i++)
            {
               samples[i] = input.readInt();
            }
            input.readInt();
            data.add(samples);
         }
      }
      return data;
   }
}
