/*
 * Checks how calculateTempFileTime places blocks from UTC midnight, how addSamples splits records
 * into temp files, and how getTimeRangeList merges channels' spans and clips them to a window.
 * Times are nanoseconds built from seconds with SECOND.
 */
package ca.syberia.dataConverter;

import static org.junit.Assert.assertEquals;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.toSeisan.ToSeisanChannel;
import ca.syberia.toSeisan.ToSeisanStation;
import ca.syberia.util.seismic.SampleRate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules by which samples are split into temp files and stations into time ranges.
 */
public class AbstractDataConverterChannelTest
{
   private static final long SECOND = 1000000000L;
   private static final SampleRate ONE_HERTZ = new SampleRate(1, 1);
   private static final ComponentId VERTICAL = new ComponentId("XX", "ST", "", "HHZ");
   private static final TimeRange ALL = new InclusiveExclusiveTimeRange(0, Long.MAX_VALUE);

   @Test
   public void tempFileTimeCountsBlocksFromUtcMidnight()
   {
      // 3700.5 s is in day 0 and floors to block 1 of 2150 s; 86500 s lies 100 s past the day-1
      // midnight, so block 0 there.
      assertEquals(2150, AbstractDataConverterChannel.calculateTempFileTime(3700.5, 2150));
      assertEquals(86400, AbstractDataConverterChannel.calculateTempFileTime(86500, 2150));
      assertEquals(1200, AbstractDataConverterChannel.calculateTempFileTime(1200, 1200));
   }

   @Test
   public void newTempFileStartsAtGapRateChangeAndBlockEnd() throws Exception
   {
      ToSeisanChannel channel = new ToSeisanChannel(VERTICAL, 1200);
      channel.addSamples(ONE_HERTZ, 0, new int[10]);
      // Within half a sample of the next one: the same run.
      channel.addSamples(ONE_HERTZ, 10 * SECOND + SECOND / 3, new int[10]);
      // At 30 s the run expects 20 s, a gap; 40 s changes rate; the 1195 s run's sixth sample, at
      // 1200 s, crosses the block end.
      channel.addSamples(ONE_HERTZ, 30 * SECOND, new int[10]);
      channel.addSamples(new SampleRate(2, 1), 40 * SECOND, new int[10]);
      channel.addSamples(ONE_HERTZ, 1195 * SECOND, new int[10]);

      List<Long> starts = new ArrayList<Long>();
      for (DataConverterTempFile tempFile : channel.getTempFilesOrEmptyList(ALL))
      {
         starts.add(tempFile.getStartTime() / SECOND);
      }
      assertEquals(List.of(0L, 30L, 40L, 1195L, 1200L), starts);
      // The 10.333 s record joined the first run.
      assertEquals(20, channel.getTempFilesOrEmptyList(ALL).get(0).getNumberOfSamples(ALL));
   }

   @Test
   public void timeRangesMergeChannelsSkipGapsAndClipToWindow() throws Exception
   {
      ToSeisanStation station = new ToSeisanStation(VERTICAL, 1200,
            new InclusiveExclusiveTimeRange(5 * SECOND, 4000 * SECOND));
      // HHZ splits at the block end into 0-1199 s and 1200-1299 s; HHN's 1250-1349 s overlaps the
      // second, so they merge.
      station.getChannel(VERTICAL).addSamples(ONE_HERTZ, 0, new int[1300]);
      station.getChannel(new ComponentId("XX", "ST", "", "HHN")).addSamples(ONE_HERTZ,
            1250 * SECOND, new int[100]);
      station.getChannel(VERTICAL).addSamples(ONE_HERTZ, 3900 * SECOND, new int[200]);

      List<String> ranges = new ArrayList<String>();
      for (TimeRange timeRange : station.getTimeRangeList())
      {
         ranges.add(timeRange.getStart() / SECOND + "-" + timeRange.getEnd() / SECOND);
      }
      // Each end is one nanosecond past a last sample, so 1199 shows here, and the run ending just
      // after 1199 s stays apart from the one starting at 1200 s.
      assertEquals(List.of("5-1199", "1200-1349", "3900-4000"), ranges);
   }
}
