/*
 * Maps numeric values to classes bounded by ascending lower thresholds, and each class to a color,
 * icon, symbol size, label and hide-label flag, with separate colors for NaN, below-range and
 * above-range values. The main constructor validates the parallel arrays, stores null for label,
 * icon and hide-label arrays that carry nothing, and precomputes a 1010-entry lookup table.
 * getClassBreakIndex uses that table to narrow each search to a few classes, and the value getters
 * all go through it. The new*, extend and mirror methods return this or build a new instance
 * through the main constructor, which validates again and rebuilds the table.
 */
package nl.ixvodex.geomap;

import java.awt.Color;
import java.awt.Transparency;

import javax.swing.Icon;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BooleanArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.function.FloatFunction;
import nl.ixvodex.util.function.Supplier;

/**
 * Symbolization class with thresholds.
 */
public final class ClassBreaks implements Transparency
{
	public static final Clasz<ClassBreaks> clasz = Clasz.get(ClassBreaks.class);
	/**
	 * An aboveRangeRgb equal to this ARGB 0 means no separate above-range color.
	 */
	private static final int TRANSPARENT_ARGB = 0;
	private final String description;
	private final int size;
	private final float[] lowerValues;
	private final Color[] colors;
	private final int[] rgbs;
	private final boolean[] hideValueLabels; 
	private final int missingValueRgb;
	private final int belowRangeRgb;
	private final int aboveRangeRgb;
	private final String[] labels;
	private final int[] symbolSizes;
	private final boolean unitVisible;
	private final float ordinalValue;
	/**
	 * Entry i holds the class containing minValue + i * resolution; the 10 entries past the 1000
	 * steps cover values slightly above the top threshold.
	 */
	private final int[] cachedClassIndices;
	private final float minValue;
	/**
	 * One thousandth of the threshold span; zero when all thresholds are equal.
	 */
	private final double resolution;
	private final int transparency;
	private final boolean hasColors;
	private final boolean[] colorSmoothingEnabled;
	/**
	 * The only field written after construction: the last binary-search result, passed back as a
	 * hint to the next search.
	 */
	private int cachedLastBinarySearchResult = 0;

	private final String classBreakId;
	private final String unit;

	private final Icon[] icons;

	public ClassBreaks(final float[] lowerValues, final boolean colorSmoothingEnabled[], final Color[] colors,
	                   final int[] symbolSizes, final String[] labels, final Icon[] icons, final boolean[] hideValueLabels,
					   final Color missingValueColor,
	                   final Color belowRangeColor, final Color aboveRangeColor, final boolean unitVisible,
	                   final float ordinalValue, final String unit, final String description, final String classBreakId)
	{
		// colorSmoothingEnabled must be non-null; the other arrays are length-checked against
		// lowerValues, which must be ascending.
		Arguments.require.notNull(lowerValues)
		       .ascending(lowerValues)
		       .lengthOf(lowerValues.length, colors)
		       .notNullAndLengthOf(lowerValues.length, colorSmoothingEnabled)
			   .lengthOf(lowerValues.length, labels)
			   .lengthOf(lowerValues.length, symbolSizes)
	           .lengthOf(lowerValues.length, icons)
			   .lengthOf(lowerValues.length, hideValueLabels)
			   .notNull(missingValueColor)
			   .notNull(description);

		this.lowerValues = ObjectUtils.unsafe(lowerValues);
		//noinspection AssignmentToCollectionOrArrayFieldFromParameter
		this.colors = ObjectUtils.unsafe(colors);
		this.symbolSizes = ObjectUtils.unsafe(symbolSizes);
		// Labels, icons and hide flags are kept only when they hold a non-null entry or a true
		// flag; otherwise the field is null and the getters answer null or false without indexing.
		this.labels = labels == null || !ObjectArrayUtils.containsNonNull(labels) ? null : ObjectUtils.unsafe(labels);
    this.icons = icons == null || !ObjectArrayUtils.containsNonNull(icons) ? null : ObjectUtils.unsafe(icons);
		this.hideValueLabels = hideValueLabels == null || !BooleanArrayUtils.contains(hideValueLabels, true) ? null : ObjectUtils.unsafe(hideValueLabels);
		this.description = description;

		this.missingValueRgb = missingValueColor.getRGB();
		// belowRangeColor and aboveRangeColor are dereferenced here, so null for either throws
		// NullPointerException.
		this.belowRangeRgb = belowRangeColor.getRGB();
		this.aboveRangeRgb = aboveRangeColor.getRGB();
		this.unitVisible = unitVisible;
		this.ordinalValue = ordinalValue;
		this.unit = unit;

		this.size = lowerValues.length;
		// Reading element 0 needs at least one threshold; an empty array throws here.
		this.minValue = this.lowerValues[0];
		final float maxValue = this.lowerValues[lowerValues.length - 1];
		this.hasColors = ColorUtils.getMaxAlpha(colors) > 0 || missingValueColor.getAlpha() > 0;
		this.colorSmoothingEnabled = ObjectUtils.unsafe(colorSmoothingEnabled);
		this.classBreakId = classBreakId;

		this.resolution = (maxValue - minValue) / 1000f;
		// Transparency constants rise from OPAQUE to TRANSLUCENT, so the maximum is the least
		// opaque of the colors, icons and missing color.
		this.transparency = MathUtils.max(ColorUtils.getTransparency(colors), icons == null? OPAQUE : IconUtils.getTransparency(icons), missingValueColor.getTransparency());
		this.cachedClassIndices = new int[1000 + 10];
		this.rgbs = new int[size];
		refreshColors();
		// One forward pass fills the table: classIndex only moves up while the sampled value
		// reaches the next threshold, which relies on ascending thresholds. With all thresholds
		// equal, resolution is 0, every sample equals minValue, and every entry holds size - 1.
		int classIndex = 0;
		for (int resolutionIndex = 0; resolutionIndex < cachedClassIndices.length; resolutionIndex++)
		{
			final double value = minValue + resolutionIndex * resolution;
			while (classIndex < size - 1)
			{
				if (value >= this.lowerValues[classIndex + 1]) classIndex++; else break;
			}
			cachedClassIndices[resolutionIndex] = classIndex;
		}
	}

	private void refreshColors()
	{
		if (colors == null) return;

		for (int index = 0; index < rgbs.length; index++)
		{
			rgbs[index] = colors[index].getRGB();
		}
	}

	/**
	 * Evenly spaced classes with gradient colors and linearly growing sizes; smoothing is off for
	 * all classes, the all-null icon array leaves the icons field null, and the description is
	 * empty.
	 */
	public ClassBreaks(final int numClasses, final float from, final float to, final Color startColor, final Color stopColor, final int minSize, final int maxSize,
	                   final Color missingValueColor, final Color belowRangeColor, final Color aboveRangeColor, final String classBreakId)
	{
		this(
				createLowerValues(from, to, numClasses),
				new boolean[numClasses],
				ColorUtils.getGradientColors(startColor, stopColor, numClasses),
				createSymbolSizes(minSize, maxSize, numClasses),
				null, //labels
                new Icon[numClasses],
                null, //hideValueLabels
				missingValueColor, belowRangeColor, aboveRangeColor,
				false, //unitVisible,
				Float.NaN, //ordinalValue,
				null, //unit
				"", //description,
				classBreakId);
	}

	public static float[] createLowerValues(final float from, final float to, final int numClasses)
	{
		if (numClasses == 0)return Clasz.floats.emptyArray();
		final float[] lowerValues = new float[numClasses];
		// Example: from 0 to 10 with 4 classes gives {0, 2.5, 5, 7.5}; to itself is never a
		// threshold.
		final double increment = (to - from) / numClasses;
		for (int i = 0; i < lowerValues.length; i++) lowerValues[i] = from + (float)(i * increment);
		return lowerValues;
	}

	public static int[] createSymbolSizes(final int minSize, final int maxSize, final int numClasses)
	{
		if (numClasses == 0) return Clasz.ints.emptyArray();
		final int[] symbolSizes = new int[numClasses];
		// The first size is minSize; later sizes grow linearly by (maxSize - minSize) over the
		// remaining classes. A single class avoids the division by zero.
		symbolSizes[0] = minSize;
		for (int i = 1; i < numClasses; i++)
		{
			// Integer division rounds down: minSize 2, maxSize 7 and 4 classes give 2, 3, 5, 7.
			symbolSizes[i] = minSize + i * (maxSize - minSize) / (numClasses - 1);
		}
		return symbolSizes;
	}

	public Color getValueColor(final float value)
	{
		if (colors == null) return null;
		final int classBreakIndex = getClassBreakIndex(value);
		// NaN and below-range values give null here, not the missing or below-range color that
		// getRgbColor(float) returns.
		if (classBreakIndex == -1) return null;
		return colors[classBreakIndex];
	}

    public Icon getValueIcon(final float value)
    {
        if (icons == null) return null;
        final int classBreakIndex = getClassBreakIndex(value);
        if (classBreakIndex == -1) return null;
        return icons[classBreakIndex];
    }

	public boolean isHideValueLabel(final float value)
	{
		if (hideValueLabels == null) return false;
		final int classBreakIndex = getClassBreakIndex(value);
		if (classBreakIndex == -1) return false;
		return hideValueLabels[classBreakIndex];
	}

	public int getRgbColor(final float value)
	{
		if (Float.isNaN(value)) return missingValueRgb;
		final int classBreakIndex = getClassBreakIndex(value);
		if (classBreakIndex == -1) return belowRangeRgb;
		// Only a value strictly above the top threshold gets the above-range color, and only when
		// that color is not ARGB 0; otherwise it keeps the last class's color. With thresholds {0,
		// 10}, 10 gets class 1's color and 12 gets aboveRangeRgb.
		if (aboveRangeRgb != TRANSPARENT_ARGB && classBreakIndex == lowerValues.length - 1 && value > lowerValues[classBreakIndex])
			return aboveRangeRgb;
		final int[] rgbs = this.rgbs;
		// Smoothing blends from this class's color toward the next class's through
		// ColorUtils.interpolateColor; the last class has no next color and stays flat.
		if (colorSmoothingEnabled != null && colorSmoothingEnabled[classBreakIndex] && classBreakIndex != size - 1)
		{
			return ColorUtils.interpolateColor(value, lowerValues[classBreakIndex], lowerValues[classBreakIndex + 1], rgbs[classBreakIndex], rgbs[classBreakIndex + 1]);
		}
		return rgbs[classBreakIndex];
	}

	/**
	 * @return the index of the classbreak that contains the given value or -1 if value is NaN or below minimum;
	 *         values above the maximum map to the last class.
	 */
	public int getClassBreakIndex(final float value)
	{
		if (Float.isNaN(value)) return -1;
		final float[] lowerValues = this.lowerValues;
		final float minValue = this.minValue;
		if (value < minValue) return -1;
		// Example: thresholds {0, 10, 20} give resolution 0.02, so 15 lands in bucket 750 and 25
		// in bucket 1250. With zero resolution a value above minValue divides to infinity, which
		// casts to Integer.MAX_VALUE, and minValue itself gives NaN, which casts to 0.
		final int resolutionIndex = (int)((value - minValue) / resolution);
		final int[] cachedClassIndices = this.cachedClassIndices;
		// Past the table the value lies above every threshold, so it belongs to the last class.
		if (resolutionIndex >= cachedClassIndices.length) return size - 1;
		// The buckets on either side bound the answer, with one bucket of slack for rounding. For
		// 15 both neighbours (14.98 and 15.02) are in class 1, so 1 is returned at once.
		final int leftClassIndex = cachedClassIndices[Math.max(resolutionIndex-1, 0)];
		final int rightClassIndex = cachedClassIndices[Math.min(resolutionIndex+1, cachedClassIndices.length-1)];
		final int numClasses = rightClassIndex - leftClassIndex + 1;
		if (numClasses == 1) return leftClassIndex;
		// Two candidates need one comparison: for 10 the neighbours fall in classes 0 and 1, and
		// 10 is not below lowerValues[1], so the answer is 1.
		if (numClasses == 2) return value < lowerValues[rightClassIndex] ? leftClassIndex : rightClassIndex;
		final int searchResult = FloatArrayUtils.binarySearch(lowerValues, leftClassIndex, numClasses, value, cachedLastBinarySearchResult);
		cachedLastBinarySearchResult = searchResult;
		// A miss comes back as -(insertionPoint) - 1; the class is the one just before the
		// insertion point.
		return searchResult>=0 ? searchResult : -(searchResult+1)-1;
	}


	public Color getMissingValueColor()
	{
		// The true flag keeps the stored alpha.
		return new Color(missingValueRgb, true);
	}

	public Color getBelowRangeColor()
	{
		return new Color(belowRangeRgb, true);
	}

	public Color getAboveRangeColor()
	{
		return new Color(aboveRangeRgb, true);
	}

	public int getMissingValueRgb() {return missingValueRgb;}

	public int getBelowRangeRgb() {return belowRangeRgb;}

	public int getAboveRangeRgb() {return aboveRangeRgb;}

	public int getClassBreakIndex(final String label)
	{
		// Exact label match; -1 when the instance has no labels.
		if (labels == null) return -1;
		return StringArrayUtils.indexOf(labels, label);
	}

	public int getSymbolSize(final int index)
	{
		// No sizes means a size of 1 for every index.
		if (symbolSizes == null) return 1;
		return symbolSizes[index];
	}

	public int[] getSymbolSizes()
	{
		if (symbolSizes == null) return null;
		return Clasz.ints.copyOfArray(symbolSizes);
	}
	
	public float getLowerValue(final int index)
	{
		return lowerValues[index];
	}

	public boolean isColorSmoothingEnabled(final int index)
	{
		if (colorSmoothingEnabled == null) return false;
		return colorSmoothingEnabled[index];
	}

	public float getUpperValue(final int index)
	{
		// The last class is open-ended, so its upper bound is +infinity instead of an array read.
		if (index == size - 1) return Float.POSITIVE_INFINITY;
		return lowerValues[index + 1];
	}

	public float[] getLowerValues()
	{
		if (lowerValues == null) return null;
		return Clasz.floats.copyOfArray(lowerValues);
	}

	public Color getColor(final int index)
	{
		if (colors == null) return null;
		return colors[index];
	}

    public Icon getIcon(final int index)
    {
        if (icons == null) return null;
        return icons[index];
    }

	/**
	 * Chosen over getRgbColor(float) for int arguments: getRgbColor(3) returns class 3's base
	 * color with no smoothing or range handling, not the color of value 3.
	 */
	public int getRgbColor(final int index)
	{
		if (rgbs == null) return TRANSPARENT_ARGB;
		return rgbs[index];
	}

	public int getUpperRgbColor(final int index)
	{
		if (rgbs == null) return TRANSPARENT_ARGB;
		// With smoothing the class ends at the next class's color; otherwise at its own.
		if (index != size - 1 && colorSmoothingEnabled != null && colorSmoothingEnabled[index]) return rgbs[index + 1];
		return rgbs[index];
	}

	public String getLabel(final int index)
	{
		if (labels == null) return null;
		// Out-of-range indices give null here instead of an exception.
		if (index < 0 || index > labels.length - 1) return null;
		return labels[index];
	}

	public int size()
	{
		return size;
	}

	public boolean isSymbolSizeDefined()
	{
		return symbolSizes != null;
	}

	public float getOrdinalValue()
	{
		return ordinalValue;
	}

	public boolean isUnitVisible() {return unitVisible;}

	public String getUnit()
	{
		return unit;
	}

	public int getTransparency()
	{
		return transparency;
	}


	public String getDescription()
	{
		return description;
	}

	public boolean hasColors()
	{
		return hasColors;
	}

	public boolean hasIcons()
	{
		return icons != null;
	}

	public ClassBreaks newColors(final Color[] newColors)
	{
		// The new colors are length-checked against the thresholds by the constructor.
		return new ClassBreaks(lowerValues, colorSmoothingEnabled, newColors, symbolSizes,labels, icons, hideValueLabels, getMissingValueColor(),
				getBelowRangeColor(), getAboveRangeColor(), unitVisible, ordinalValue, unit, description, classBreakId);
	}

	public ClassBreaks newUnit(final String newUnit)
	{
		return new ClassBreaks(lowerValues,colorSmoothingEnabled,colors,symbolSizes,labels, icons,hideValueLabels, getMissingValueColor(),
				getBelowRangeColor(), getAboveRangeColor(),unitVisible,ordinalValue,newUnit, description, classBreakId);

	}

	public ClassBreaks newDescription(final String newDescription)
	{
		return new ClassBreaks(lowerValues,colorSmoothingEnabled,colors,symbolSizes,labels, icons,hideValueLabels, getMissingValueColor(),
				getBelowRangeColor(), getAboveRangeColor(),unitVisible,ordinalValue,unit,newDescription, classBreakId);

	}

	public ClassBreaks newUnit(final FloatFunction fun, final String newUnit)
	{
		// Maps every threshold through fun, wrapped by ExceptionUtils.uncheck; fun must keep the
		// order, since the constructor checks the result is ascending.
		return new ClassBreaks((float[]) ExceptionUtils.uncheck((Supplier) ()->FloatArrayUtils.toArray(lowerValues, fun)), colorSmoothingEnabled,colors,symbolSizes,labels, icons, hideValueLabels, getMissingValueColor(),
				getBelowRangeColor(), getAboveRangeColor(), unitVisible, ordinalValue, newUnit, description, classBreakId);
	}

	public String getClassBreakId()
	{
		return classBreakId;
	}

	public ClassBreaks extendAboveRange(final float deltaUpper)
	{
		// NaN would make the new top threshold NaN.
		Arguments.require.notNaN(deltaUpper);
		final int newSize = size+1;
		final float[] newLowerValues = Clasz.floats.resizeArray(lowerValues,newSize);
		final Color[] newColors = colors == null ? null : Clasz.colors.resizeArray(colors, newSize);
		final boolean[] newColorSmoothingEnabled = colorSmoothingEnabled == null ? null : Clasz.booleans.resizeArray(colorSmoothingEnabled, newSize);
		final int[] newSymbolSizes = symbolSizes == null ? null : Clasz.ints.resizeArray(symbolSizes, newSize);
		final String[] newLabels = labels == null ? null : Clasz.strings.resizeArray(labels, newSize);
		final Icon[] newIcons = icons == null ? null : Clasz.icons.resizeArray(icons, newSize);
		final boolean[] newHideValueLabels = hideValueLabels != null ? Clasz.booleans.resizeArray(hideValueLabels, newSize) : null;

		// The new last class starts deltaUpper above the old top threshold and copies its color
		// and smoothing flag; top 20 with delta 5 adds a class from 25, while a negative delta
		// breaks the ascending order.
		newLowerValues[size] = newLowerValues[size-1] + deltaUpper;
		if (newColorSmoothingEnabled != null)newColorSmoothingEnabled[size] = newColorSmoothingEnabled[size-1];
		if (newColors != null) newColors[size] = newColors[size-1];

		return new ClassBreaks(newLowerValues, newColorSmoothingEnabled, newColors, newSymbolSizes, newLabels, newIcons, newHideValueLabels, getMissingValueColor(),
				getBelowRangeColor(), getAboveRangeColor(), unitVisible,ordinalValue, unit, description, classBreakId);
	}

	public ClassBreaks newLowerValues(final float[] newLowerValues, final String[] newLabels)
	{
		// Drops the hide-label flags; the kept colors, sizes, icons and smoothing flags must match
		// the new threshold count.
		return new ClassBreaks(newLowerValues, colorSmoothingEnabled, colors, symbolSizes, newLabels, icons, null, getMissingValueColor(),
				getBelowRangeColor(), getAboveRangeColor(), unitVisible, ordinalValue, unit, description, classBreakId);
	}

	public ClassBreaks mirrorSymbolSizes()
	{
		if (symbolSizes == null) return this;
		if (symbolSizes.length < 2) return this;
		final int[] newSymbolSizes = Clasz.ints.copyOfArray(symbolSizes);
		// Only the first half changes, each entry taking the larger of itself and its mirror: {1,
		// 3, 5, 7} becomes {7, 5, 5, 7}.
		for (int i = 0; i < newSymbolSizes.length / 2; i++)
		{
			newSymbolSizes[i] = Math.max(newSymbolSizes[i], newSymbolSizes[newSymbolSizes.length - 1 - i]);
		}
		return new ClassBreaks(lowerValues, colorSmoothingEnabled,colors, newSymbolSizes, labels, icons, hideValueLabels, getMissingValueColor(),
				getBelowRangeColor(), getAboveRangeColor(), unitVisible, ordinalValue, unit, description, classBreakId);
	}

	@Override public String toString()
	{
		return description;
	}
	
}
