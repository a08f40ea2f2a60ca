package no.welraria.tools;

import java.util.Comparator;

/**
 * A comparator for comparing two strings. The comparison can be either 
 * case sensitive or not.
 *
 */
public class StringComparator implements Comparator<String> {
	/** <code>true</code> if the comparison should be case sensitive */
	private boolean isCaseSensitive;
	
	/**
	 * Create an instance of StringComparator with the specified case
	 * sensitivity
	 * @param aIsCaseSensitive <code>true</code> if the comparator should do 
	 * case sensitive comparisons.
	 */
	public StringComparator(boolean aIsCaseSensitive) {
		super();
		isCaseSensitive = aIsCaseSensitive;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(T, T)
	 */
	public int compare(String o1, String o2) {
		String s1, s2;
		if (isCaseSensitive) {
			s1 = o1;
			s2 = o2;
		} else {
			// The lowercase forms use the default locale. Null arguments are not accepted in
			// either mode.
			s1 = o1.toLowerCase();
			s2 = o2.toLowerCase();
		}
		return s1.compareTo(s2);
	}

}
