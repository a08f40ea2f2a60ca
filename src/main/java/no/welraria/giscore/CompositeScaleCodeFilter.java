/*
 * Rejects leaf objects whose attribute matches any of a set of code filters, each taken from a
 * ScaleCodeFilter for the single inverse scale given at construction. Non-leaf objects and an
 * empty set always pass.
 */
package no.welraria.giscore;

public class CompositeScaleCodeFilter implements CommonFilter
 {
  int sp = 0;
	private CodeFilter[] array;
	private int growthSize;
	private double invScale;

	public CompositeScaleCodeFilter(double anInvScale)
	{
	  this(8, anInvScale );
	}

	public CompositeScaleCodeFilter(int initialSize, double anInvScale )
	{
		this(initialSize, Math.max(1, initialSize/4), anInvScale );
	}

	public CompositeScaleCodeFilter(int initialSize, int growthSize,
	                                double anInvScale )
	{
		this.growthSize = growthSize;
		array = new CodeFilter[initialSize];
		// Fixed for the life of the object; each added ScaleCodeFilter is resolved against it
		// once, when added.
		invScale = anInvScale;
	}

	public void add(ScaleCodeFilter aFilter)
	{
		// A null result, meaning no filter for this scale, is skipped by the private add.
		add(  aFilter.getCodeFilter(invScale) );
	}

	private void add(CodeFilter aFilter)
	{
		if (aFilter == null) return;
		if (sp >= array.length) {
			CodeFilter[] tmpArray = new CodeFilter[array.length + growthSize];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		array[sp] = aFilter;
		sp++;
	}

	// Rejects leaf objects matched by any of the filters
	public boolean accept(CommonModel anObject)
	{
		if (sp == 0) return true;
		if (!anObject.isLeaf()) return true;
		ObjectAttribute anAttr = ((GisLeafModel)anObject).getObjectAttribute();
		for (int i = 0; i < sp; i++) {
			if ( array[i].accept(anAttr) ) return false;
		}
		return true;
	}
}
