/*
 * Combines CommonFilters so an object passes only when every added filter accepts it, and an empty
 * combination passes everything. Null filters are ignored, and the array grows by growthSize when
 * full.
 */
package no.welraria.giscore;

public class CompositeCommonFilter implements CommonFilter
 {
  int sp = 0;
	private CommonFilter[] array;
	private int growthSize;

	public CompositeCommonFilter()
	{
	  this(8);
	}

	public CompositeCommonFilter(int initialSize)
	{
		this(initialSize, Math.max(1, initialSize/4));
	}

	public CompositeCommonFilter(int initialSize, int growthSize)
	{
		this.growthSize = growthSize;
		array = new CommonFilter[initialSize];
	}

	public void add(CommonFilter aFilter)
	{
		if (aFilter == null) return;
		if (sp >= array.length) {
			CommonFilter[] tmpArray = new CommonFilter[array.length + growthSize];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		array[sp] = aFilter;
		sp++;
	}

	public boolean accept(CommonModel anObject)
	{
		if (sp == 0) return true;
		// Stops at the first filter that rejects, so later filters are not called.
		for (int i = 0; i < sp; i++) {
			if ( !array[i].accept(anObject) ) return false;
		}
		return true;
	}
}
