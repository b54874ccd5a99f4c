package ca.syberia.dataConverter;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One station and its channels, in the order first seen. The time range, when set, is the
 * converter's window: only the time inside it is written.
 */
public abstract class AbstractDataConverterStation<C extends AbstractDataConverterChannel>
{
   private final ComponentId m_componentId;
   private final TimeRange m_timeRange;
   private final Map<ComponentId, C> m_channels = new LinkedHashMap<ComponentId, C>();

   public AbstractDataConverterStation(ComponentId componentId, TimeRange timeRange)
   {
      m_componentId = componentId;
      m_timeRange = timeRange;
   }

   public abstract C createChannel(ComponentId componentId);

   public ComponentId getComponentId()
   {
      return m_componentId;
   }

   public Map<ComponentId, C> getChannels()
   {
      return m_channels;
   }

   /**
    * The channel of the component, created on first use.
    */
   public C getChannel(ComponentId componentId)
   {
      return m_channels.computeIfAbsent(componentId, this::createChannel);
   }

   /**
    * The spans that the channels hold samples for, merged where they overlap, in time
    * order, each clipped to the window; empty ones are dropped.
    */
   public List<TimeRange> getTimeRangeList()
   {
      List<DataConverterTempFile> tempFiles = new ArrayList<DataConverterTempFile>();
      for (C channel : m_channels.values())
      {
         tempFiles.addAll(channel.getTempFiles());
      }
      Collections.sort(tempFiles);

      List<TimeRange> timeRanges = new ArrayList<TimeRange>();
      long start = 0;
      long end = Long.MIN_VALUE;
      for (DataConverterTempFile tempFile : tempFiles)
      {
         if (tempFile.getStartTime() > end)
         {
            addClippedTimeRange(timeRanges, start, end);
            start = tempFile.getStartTime();
         }
         end = Math.max(end, tempFile.getEndTime());
      }
      addClippedTimeRange(timeRanges, start, end);
      return timeRanges;
   }

   private void addClippedTimeRange(List<TimeRange> timeRanges, long start, long end)
   {
      if (m_timeRange != null)
      {
         start = Math.max(start, m_timeRange.getStart());
         end = Math.min(end, m_timeRange.getEnd());
      }
      if (start < end)
      {
         timeRanges.add(new InclusiveExclusiveTimeRange(start, end));
      }
   }
}
