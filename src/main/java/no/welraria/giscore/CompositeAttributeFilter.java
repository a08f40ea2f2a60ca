/*
 * Holds a growable list of CodeFilters and tests leaf models by their ObjectAttribute. Accept
 * passes a leaf when any filter accepts it, and fails empty lists and non-leaf nodes. Reject
 * passes a leaf only when every filter accepts it, and passes empty lists and non-leaf nodes.
 */
package no.welraria.giscore;

public abstract class CompositeAttributeFilter implements CommonFilter
 {
  /**
   * Count of filters in use; slots at sp and beyond hold nothing.
   */
  int sp = 0;
	CodeFilter[] array;
	private int growthSize;

	public CompositeAttributeFilter()
	{
	  this(8);
	}

	public CompositeAttributeFilter(int initialSize)
	{
		// Growth is a quarter of the initial size but at least 1, so a size of 8 grows by 2.
		this(initialSize, Math.max(1, initialSize/4));
	}

	public CompositeAttributeFilter(int initialSize, int growthSize)
	{
		this.growthSize = growthSize;
		array = new CodeFilter[initialSize];
	}

	public void add(CodeFilter aFilter)
	{
		if (aFilter == null) return;
		// When full, the array grows by growthSize slots and the old entries are copied over.
		if (sp >= array.length) {
			CodeFilter[] tmpArray = new CodeFilter[array.length + growthSize];
			System.arraycopy(array, 0, tmpArray, 0, array.length);
			array = tmpArray;
		}
		array[sp] = aFilter;
		sp++;
	}

	public CodeFilter remove(CodeFilter aFilter)
	{
		if (aFilter == null) return null;
		if (sp == 0) return null;
		for (int i = 0; i < sp; i++) {
			// Compared by identity; the last filter moves into the gap, so order is not kept.
			if (aFilter == array[i] ) {
				array[i] = null;
				if (i != sp-1)
					array[i] = array[sp-1];
				sp--;
				return aFilter;
			}
		}
		return null;
	}

	public static class Accept extends CompositeAttributeFilter
	{
		public Accept()
		{
		}
		
		public Accept(int initialSize)
		{
			super(initialSize);
		}
		
		public Accept(int initialSize, int growthSize)
		{
			super(initialSize, growthSize);
		}

		public boolean accept(CommonModel anObject)
		{
			if (sp == 0) return false;
			if (!anObject.isLeaf()) return false;
			// Every leaf must be a GisLeafModel for this cast to succeed.
			ObjectAttribute anAttr = ((GisLeafModel)anObject).
			    getObjectAttribute();
			for (int i = 0; i < sp; i++) {
				if ( array[i].accept(anAttr) ) return true;
			}
			return false;
		}
	}

	public static class Reject extends CompositeAttributeFilter
	{
		public Reject()
		{
		}
		
		public Reject(int initialSize)
		{
			super(initialSize);
		}
		
		public Reject(int initialSize, int growthSize)
		{
			super(initialSize, growthSize);
		}

		public boolean accept(CommonModel anObject)
		{
			if (sp == 0) return true;
			if (!anObject.isLeaf()) return true;
			ObjectAttribute anAttr = ((GisLeafModel)anObject).
			    getObjectAttribute();
			for (int i = 0; i < sp; i++) {
				if ( !array[i].accept(anAttr) ) return false;
			}
			return true;
		}
	}
}
