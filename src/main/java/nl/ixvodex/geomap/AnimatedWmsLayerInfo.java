/*
 * Describes a WMS layer that is animated over time, and turns a chosen frame time into WMS request
 * settings for a TileServerLayer. The instance getTimes lists the frame times by resolving the
 * relative period against a range time and aligning both ends to the time step.
 * createTileFactoryInfo puts the frame into the request parameters, either as a formatted date or
 * as the frame's position in that list. The static getTimes merges the frame times of several
 * layers with other times. updateLayer builds those settings and reinitialises the tile layer with
 * them.
 */
package nl.ixvodex.geomap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.TimeSet;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnimatedWmsLayerInfo
{
	public static final Clasz<AnimatedWmsLayerInfo> clasz = Clasz.get(AnimatedWmsLayerInfo.class);
	private static final Logger log = LogManager.getLogger();

	private final String baseUrl;
	private final String version;
	private final String timeParameterName;
	private final int indexOffset;
	private final FastDateFormat dateTimeFormat;
	private final RelativePeriod relativePeriod;
	private final TimeStep timeStep;
	private final String[] layerNames;
	private final boolean transparent;
	private final String format;
	private final boolean toolTipAvailable;
	/**
	 * May be null; when set, its entries are copied into every request's parameter map before the
	 * time parameter is added.
	 */
	private final Map<String, String> vendorParameters;
	private final String user;
	private final String password;

	public AnimatedWmsLayerInfo
	(
		String baseUrl,
		String version,
		String timeParameterName,
		int indexOffset,
		FastDateFormat dateTimeFormat,
		RelativePeriod relativePeriod,
		TimeStep timeStep,
		String[] layerNames,
		boolean transparent,
		Map<String, String> vendorParameters,
		String format,
		boolean toolTipAvailable,
		String user,
		String password
	)
	{
		// Only baseUrl and timeParameterName are checked; every other argument is stored as given,
		// and some may be null.
		if(baseUrl == null) throw new IllegalArgumentException("baseUrl == null");
		if(timeParameterName == null) throw new IllegalArgumentException("timeParameterName == null");
		this.baseUrl = baseUrl;
		this.version = version;
		this.timeParameterName = timeParameterName;
		this.indexOffset = indexOffset;
		this.dateTimeFormat = dateTimeFormat;
		this.relativePeriod = relativePeriod;
		this.timeStep = timeStep;
		this.layerNames = layerNames;
		this.transparent = transparent;
		this.vendorParameters = vendorParameters;
		this.format= format;
		this.toolTipAvailable = toolTipAvailable ;
		this.user = user;
		this.password = password;
	}

	/**
	 * Each period end that is not on the time step is moved back to the previous step time, so
	 * neither end passes the period. Example with an hourly step: a period from 10:30 to 13:15
	 * becomes 10:00 to 13:00 before createTimesArray is called.
	 */
	public long[] getTimes(long rangeTime)
	{
		Period period = relativePeriod.getPeriod(rangeTime);
		long startTime = period.getStartTime();
		long endTime = period.getEndTime();
		if(!timeStep.isValidTime(startTime))
			startTime = timeStep.previousTime(startTime);
		if(!timeStep.isValidTime(endTime))
			endTime = timeStep.previousTime(endTime);
		return timeStep.createTimesArray(new Period(startTime, endTime));
	}

	private WmsTileFactoryInfo createTileFactoryInfo(long time, long rangeTime)
	{
		// A fresh map on each call keeps vendorParameters unchanged across frames.
		HashMap<String, String> parameters = new HashMap<String, String>();
		if(vendorParameters != null) parameters.putAll(vendorParameters);
		if(dateTimeFormat != null)
			CollectionUtils.extend(parameters, timeParameterName, dateTimeFormat.format(time));
		else
		{
			// Without a date format the frame is sent as its position in the frame list, shifted
			// by indexOffset; with frames t0, t1, t2, indexOffset 1 and time t2, the value sent is
			// "3".
			long[] times = getTimes(rangeTime);
			int index = indexOffset + LongArrayUtils.indexOf(times, time);
			CollectionUtils.extend(parameters, timeParameterName, Integer.toString(index));
		}
		return new WmsTileFactoryInfo(baseUrl, version, user, password, layerNames, format, transparent, toolTipAvailable, parameters);
	}

	public static long[] getTimes(AnimatedWmsLayerInfo[] animatedWmsLayerInfos, long rangeTime, long[] otherTimes)
	{
		// With no layers the caller's otherTimes array itself is returned, not a copy.
		if(animatedWmsLayerInfos.length == 0) return otherTimes;
		TimeSet timeSet = new TimeSet(16);
		for(long otherTime : otherTimes)
			timeSet.add(otherTime);
		for(AnimatedWmsLayerInfo animatedWmsLayerInfo : animatedWmsLayerInfos)
		{
			long[] times = animatedWmsLayerInfo.getTimes(rangeTime);
			for(long time : times)
				timeSet.add(time);
		}
		// Times from otherTimes and from every layer are collected in one TimeSet and returned in
		// sorted order.
		return timeSet.toSortedArray();
	}

	public void updateLayer(TileServerLayer tileServerLayer, long time, long rangeTime)
	{
		WmsTileFactoryInfo tileFactoryInfo = createTileFactoryInfo(time, rangeTime);
		try
		{
			// If init throws an IOException, setVisible is not reached and the layer's visibility
			// stays as it was; the error is only logged.
			tileServerLayer.init(tileFactoryInfo, baseUrl, transparent, null, 16 );
			tileServerLayer.setVisible(true);
		}
		catch (IOException exception)
		{
			log.error(exception);
		}
	}
}
