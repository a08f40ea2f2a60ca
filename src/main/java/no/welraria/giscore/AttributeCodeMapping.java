/*
 * Gives each dotted attribute name, such as vei.kommune.tunnel, an int code built from one bit
 * field per dot-separated level, and turns wildcard filter strings into a mask and value over
 * those fields. Each level keeps its own name-to-number table, where numbers start at 1 in the
 * order names first appear, so 0 in a field means no name. Field widths come from how many names
 * each level holds. When a new name overflows its field, makeMapping recomputes the widths and
 * re-encodes every stored attribute and filter. Codes are set only once makeMapping has run,
 * either called directly or through makeCodeFilter.
 */
package no.welraria.giscore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import no.welraria.tools.Log;

public class AttributeCodeMapping
 {
	/**
	 * Size of the per-level arrays; names with this many parts or more are left out of the
	 * numbering.
	 */
	private static int MAX_LEVELS = 6;
	/**
	 * Each level field is at least minBits wide and leaves at least minSpare unused numbers, so
	 * some new names fit without a remap.
	 */
	private static int minBits = 3;
	private static int minSpare = 4;
	/**
	 * Attribute string to its ObjectAttribute; calcAndSet re-encodes every entry after a remap.
	 */
	private Map stringAttrMap;
	/**
	 * Filter string to its CodeFilter, rebuilt by calcFilters.
	 */
	private Map stringFilterMap;
	/**
	 * Count of names seen so far at each level, which is also the highest number handed out there.
	 */
	private int[] maxPerLevel;
	/**
	 * Field width per level, and 2 to that width in noPerLevel; both arrays are sized to maxLevels
	 * when makeMapping runs.
	 */
	private int[] bitsPerLevel;
	private int[] noPerLevel;
	/**
	 * Per level, name to its number, starting at 1.
	 */
	private Map[] nameIntMaps;
	/**
	 * Number of levels in use: one more than the deepest level holding a name.
	 */
	private int maxLevels = 0;
	private boolean isCalculated = false;

	public AttributeCodeMapping()
	{
		stringFilterMap = new HashMap();
		stringAttrMap = new HashMap();
		maxPerLevel = new int[MAX_LEVELS];
		nameIntMaps = new TreeMap[MAX_LEVELS];
	}

	/**
	 * Konstruktøren prosessere alle attributtene
	 * Viktig for å få høye nok koder
	 */

	public AttributeCodeMapping(String[] aattributeCodes)
	{
		this();
		// Codes stay unset here because no mapping exists yet; the first makeCodeFilter or
		// makeMapping call sets them all.
		for (int i = 0; i < aattributeCodes.length; i++) {
			ObjectAttribute lOA = (ObjectAttribute)stringAttrMap.get(aattributeCodes[i]);
			if (lOA == null) {
				lOA = new ObjectAttribute(aattributeCodes[i]);
				handleAdd(lOA);
				}
		}
	}

	/**
	 * Creates an objectattribute based on a given string
	 *
	 * @param anAttr is a string consisting of layer attribute names separated by periods
	 */

	public ObjectAttribute makeObjectAttribute(String anAttr)
	{
		ObjectAttribute lOA = (ObjectAttribute)stringAttrMap.get(anAttr);
		if (lOA == null) {
			lOA = new ObjectAttribute(anAttr);
			handleAdd(lOA);
		}
		return lOA;
	}

	/**
	 * Behandler attributtet
	 * Kalkulerer koden om objektet får plass i den gitte maskestørelsen
	 * Kalkulerer koden for alle objektene om dette må forandres
	 */

	public ObjectAttribute addObjectAttribute(ObjectAttribute anAttr)
	{
		// When an attribute with the same string is already stored, that one is returned and the
		// argument gets no code.
		ObjectAttribute lOA = (ObjectAttribute)stringAttrMap.get(anAttr.getAttributeString());
		if (lOA == null) {
			handleAdd(anAttr);
			return anAttr;
		}
		return lOA;
	}

	private void handleAdd(ObjectAttribute anAttr)
	{
		String[] lStrArr = anAttr.getAttributeArray();
		// Registers each part's name first; true means a field overflowed and all codes must be
		// redone.
		boolean LNeedCalc = addHierarcName(lStrArr);
		// Stored before any remap so that calcAndSet also codes this attribute.
		stringAttrMap.put(anAttr.getAttributeString(), anAttr);
		if (LNeedCalc) {
			makeMapping();
		}
		// Without a mapping yet, the attribute stays uncoded until makeMapping runs.
		if (isCalculated) {
			int code = codeForHierarcName(lStrArr);
			anAttr.setAttributeCode(code);
		}
	}

	private boolean addHierarcName(String[] anHierName)
	{
		boolean LNeedCalc = false;
		// Returning here also leaves such names unnumbered and maxLevels unchanged.
		if (anHierName.length >= MAX_LEVELS) {
			return false;
		}
		for (int i = 0; i < anHierName.length; i++) {
			// A filter's "*" part is null and numbers nothing.
			if (anHierName[i] == null) {
				continue;
			}
			LNeedCalc |= addIfNeeded(i, anHierName[i]);
			maxLevels = Math.max(maxLevels, (i+1));
		}
		return LNeedCalc;
	}

	private int codeForHierarcName(String[] anHierName)
	{
		int code = 0;
		int currShift = 0;
		// Names with MAX_LEVELS or more parts are never numbered, so they get code 0.
		if (anHierName.length >= MAX_LEVELS) {
			return 0;
		}
		// Each level's number is shifted past the fields of lower levels. With 3 bits per level
		// and vei=1, riks=3, tunnel=1, vei.riks.tunnel gives 1 | 3<<3 | 1<<6 = 89. A null part
		// leaves its field 0 but still advances the shift.
		for (int i = 0; i < anHierName.length; i++) {
			if (anHierName[i] != null) {
				Map lMap = nameIntMaps[i];
				// The name must already be in this level's table; addHierarcName runs before any
				// coding.
				int subCode = (Integer)lMap.get(anHierName[i]);
				subCode = subCode << currShift;
				code = code | subCode;
			}
			currShift += bitsPerLevel[i];
		}

		return code;
	}

	private int maskForHierarcName(String[] anHierName)
	{
		int mask = 0;
		int currShift = 0;
		// Sets all bits of each named level's field and leaves null levels 0, so *.fylke with
		// 3-bit fields gives mask 7<<3 = 56 and, with fylke=2, value 16.
		for (int i = 0; i < anHierName.length; i++) {
			if (anHierName[i] != null) {
				int subMask = 0;
				for (int j = 0; j < bitsPerLevel[i]; j++) {
					subMask = subMask << 1;
					subMask |= 1;
				}
				subMask = subMask << currShift;
				mask |= subMask;
			}
			currShift += bitsPerLevel[i];
		}
		return mask;
	}

	/**
	 * Before the first mapping nothing needs a remap, since makeMapping sizes all fields anyway.
	 * After it, a level needs one when its count reaches 2 to its field width, the first number
	 * the field cannot hold, such as the 8th name in a 3-bit field.
	 */
	private boolean needCalc(int aLevel)
	{
		if (!isCalculated) {
			return false;
		}
		try {
			if (aLevel >= maxPerLevel.length) {
				return false;
			}
			// A level the mapping has no field for yet also needs a remap.
			if (aLevel >= noPerLevel.length || maxPerLevel[aLevel] >= noPerLevel[aLevel]) {
				return true;
			}
		}
		catch (Exception e) {
			// Any failure here is logged and treated as needing a remap.
			Log.printStackTrace(e);
			return true;
		}
		return false;
	}

	private boolean addIfNeeded(int aLevel, String aName)
	{
		boolean lNeedCalc = false;
		if (nameIntMaps[aLevel] == null) {
			nameIntMaps[aLevel] = new TreeMap();
		}
		Map lMap = nameIntMaps[aLevel];
		if (!lMap.containsKey(aName)) {
			// Numbers follow insertion order and are not sorted, so a remap keeps each name's
			// number and only moves its field.
			Integer lNo = new Integer(lMap.size()+1);
			lMap.put(aName, lNo);
			maxPerLevel[aLevel] = lMap.size();
			lNeedCalc = needCalc(aLevel);
		}
		return lNeedCalc;
	}

	public void makeMapping()
	{
		// Widths must exist before codes are computed, and codes before filter values, which reuse
		// the same encoding.
		calcBitsPrLevel(minBits, minSpare);
		calcAndSet();
		calcFilters();
		isCalculated = true;
	}

	private void calcAndSet()
	{
		Iterator lIt = stringAttrMap.entrySet().iterator();
		while (lIt.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIt.next();
			ObjectAttribute lOA = (ObjectAttribute) lEntry.getValue();
			String[] lStrArr = lOA.getAttributeArray();
			int code = codeForHierarcName(lStrArr);
			lOA.setAttributeCode(code);
		}
	}

	private void calcFilters()
	{
		Iterator lIt = stringFilterMap.entrySet().iterator();
		while (lIt.hasNext())
		 {
			int mask, value;
			Map.Entry lEntry = (Map.Entry) lIt.next();
			CodeFilter lCF = (CodeFilter) lEntry.getValue();
			String[] strArr = lCF.getFilterArray();
			mask = maskForHierarcName(strArr);
			value = codeForHierarcName(strArr);
			lCF.setMask(mask);
			lCF.setValue(value);
		}
	}

	private void calcBitsPrLevel(int minBits, int minSpareNo)
	{
		// Sized to maxLevels, so a level first used after this relies on needCalc's length check
		// to trigger a new mapping.
		bitsPerLevel = new int[maxLevels];
		noPerLevel = new int[maxLevels];
		int bits, no;

		for (int i = 0; i < maxLevels; i++)
		{
			// With 3 names, noBits gives 3, already minBits, and 8 minus 3 leaves 5 spare, so the
			// field stays 3 bits. With 5 names, 8 minus 5 leaves only 3, so it grows to 4 bits.
			bits = noBits(maxPerLevel[i]);
			bits = Math.max(bits, minBits);
			no = (int)Math.pow(2.0, (double)bits);
			while ((no - maxPerLevel[i]) < minSpareNo) {
				bits++;
				no = (int)Math.pow(2.0, (double)bits);
			}
			noPerLevel[i] = no;
			bitsPerLevel[i] = bits;
		}
	}

	/**
	 * Counts the bits of no+1 for non-negative values, so 0 gives 1, 3 gives 3 and 7 gives 4;
	 * negative values count the bits of -no instead.
	 */
	public static final int noBits(int no)
	{
		int noBi = 0;
		no = (no < 0) ? -no : no+1;
		while (no > 0) {
			no = no >> 1;
			noBi++;
		}
		return noBi;
	}

	/**
	 * Same count for long values.
	 */
	public static final int noBits(long no)
	{
		int noBi = 0;
		no = (no < 0) ? -no : no+1;
		while (no > 0) {
			no = no >> 1;
			noBi++;
		}
		return noBi;
	}

	public int getNoLevels()
	{
		return maxLevels;
	}

	/**
	 * Names come from the TreeMap keys, so they are in sorted order, not number order; null when
	 * the level is out of range or holds no names.
	 */
	public String[] getNamesOnLevel(int aLevel)
	{
		if (aLevel < maxLevels && nameIntMaps[aLevel] != null) {
			Set nameSet = nameIntMaps[aLevel].keySet();
			String[] outNames = new String[nameSet.size()];
			return (String[])nameSet.toArray(outNames);
		}
		return null;
	}

	/**
	 * Lager et CodeFilter.
	 * Hvis et Codefilter allerede er laget returneres dette
	 */

	public CodeFilter makeCodeFilter(String strValMask)
	{
		// Field widths must exist before this filter's mask and value can be computed.
		if (!isCalculated) {
			makeMapping();
		}
		// The filter's own string is the cache key, so equal filter strings share one CodeFilter.
		CodeFilter newFilt = new CodeFilter(strValMask);
		String filtStr = newFilt.getFilterString();
		CodeFilter lCF = (CodeFilter) stringFilterMap.get(filtStr);
		if (lCF == null) {
			String[] strArr = newFilt.getFilterArray();
			// A name no attribute uses yet is numbered as an attribute's would be, so the filter
			// matches nothing until an attribute has that name.
			if (addHierarcName(strArr)) {
				makeMapping();
			}
			int mask = maskForHierarcName(strArr);
			int value = codeForHierarcName(strArr);
			newFilt.setMask(mask);
			newFilt.setValue(value);
			stringFilterMap.put(filtStr, newFilt);
			return newFilt;
		} else {
			return lCF;
		}
	}

	/**
	 * Prints a filter's mask and value, then each attribute it accepts.
	 */
	private static void test(ObjectAttribute[] attrs, CodeFilter cFilt)
	{
		System.out.println("Tested filter "+cFilt.getFilterString());
		System.out.println("Mask "+cFilt.getMask() + " Code "+cFilt.getValue());
		for (int i = 0; i < attrs.length; i++) {
			if ( cFilt.accept(attrs[i]) ) {
				System.out.println(" Accepted "+attrs[i].getAttributeString());
			}
		}
		System.out.println();
	}

	// Test code
	public static void main(String[] argv)
	{
		String[] lineTypes = new String[] {"vei.kommune.tunnel", "vei.kommune.bro", "vei.kommune.vanlig",
			"vei.fylke.tunnel", "vei.fylke.bro", "vei.fylke.vanlig", "vei.riks.tunnel",
			"vei.riks.bro", "vei.riks.vanlig", "grense.kommune", "grense.fylke", "grense.riks" };
		String filter1 = "vei.*.*";
		String filter2 = "vei.riks.*";
		String filter3 = "vei.*.tunnel";
		String filter4 = "*.fylke";
		String filter5 = "*.kommune.*";
		// Registering all names first sizes the fields for them before the first filter triggers
		// the mapping.
		AttributeCodeMapping codeMap = new AttributeCodeMapping(lineTypes);
		CodeFilter code1 = codeMap.makeCodeFilter(filter1);
		CodeFilter code2 = codeMap.makeCodeFilter(filter2);
		CodeFilter code3 = codeMap.makeCodeFilter(filter3);
		CodeFilter code4 = codeMap.makeCodeFilter(filter4);
		CodeFilter code5 = codeMap.makeCodeFilter(filter5);
		ObjectAttribute[] attribs = new ObjectAttribute[lineTypes.length];
		for (int i = 0; i < lineTypes.length; i++) {
			attribs[i] = codeMap.makeObjectAttribute(lineTypes[i]);
		}
		test(attribs, code1);
		test(attribs, code2);
		test(attribs, code3);
		test(attribs, code4);
		test(attribs, code5);
	}
}
