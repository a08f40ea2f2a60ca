package no.welraria.ldap;

import java.util.Iterator;
import java.util.List;

import javax.naming.directory.InvalidSearchFilterException;

import no.welraria.tools.Tripple;

/**
 * LDAP helpers: DN building, search filters from the relation words of the search templates
 * ("er", "inneholder", "begynner med", ...) and escaping of values for DNs and filters.
 */
public class LDAPutil {

	/**
	 * Joins a relative DN and a base DN with a comma; an empty part is left out.
	 */
	public static String getDn(String aBase, String aRdn) {
		// The parts are not escaped here. getDn("ou=a,o=b", "cn=x") gives "cn=x,ou=a,o=b".
		if (aRdn == null || aRdn.length() == 0)
			return aBase;
		if (aBase == null || aBase.length() == 0)
			return aRdn;
		return aRdn + "," + aBase;
	}

	/**
	 * Builds a filter from a list of Tripples (attribute, relation word, value), ANDed together if
	 * anAnd is true, otherwise ORed. An empty list matches every entry.
	 * @throws InvalidSearchFilterException for a relation word that is not known
	 */
	public static String createSearchFilter(List aTerms, boolean anAnd)
			throws InvalidSearchFilterException {
		StringBuffer lFilter = new StringBuffer();
		Iterator lIt = aTerms.iterator();
		while (lIt.hasNext()) {
			Tripple lTerm = (Tripple) lIt.next();
			lFilter.append(createFilterTerm((String) lTerm.getFirst(), (String) lTerm.getSecond(),
					(String) lTerm.getThird()));
		}
		// Checked after the loop, so an unknown relation word still throws. A single term is
		// returned bare, without & or |.
		if (aTerms.size() == 0)
			return "(objectclass=*)";
		if (aTerms.size() == 1)
			return lFilter.toString();
		// Two terms with anAnd true give "(&(cn=a)(sn=b))".
		return "(" + (anAnd ? "&" : "|") + lFilter + ")";
	}

	/**
	 * One filter term for an attribute, a relation word and a value; the value is escaped.
	 */
	private static String createFilterTerm(String anAttr, String aRelation, String aValue)
			throws InvalidSearchFilterException {
		// Only surrounding spaces are ignored. The words must match exactly, including case and
		// the Norwegian letters.
		String lRel = aRelation == null ? "" : aRelation.trim();
		// Escaped before the wildcards are added. A * typed by the user is then matched literally,
		// and only the added * act as wildcards.
		String lVal = escapeSpecialChars(aValue, false);
		if (lRel.equals("er"))
			return "(" + anAttr + "=" + lVal + ")";
		if (lRel.equals("er ikke"))
			return "(!(" + anAttr + "=" + lVal + "))";
		if (lRel.equals("er større enn eller lik"))
			return "(" + anAttr + ">=" + lVal + ")";
		if (lRel.equals("er mindre enn eller lik"))
			return "(" + anAttr + "<=" + lVal + ")";
		if (lRel.equals("høres ut som"))
			return "(" + anAttr + "~=" + lVal + ")";
		// "inneholder" with the value a*b gives "(cn=*a\2ab*)".
		if (lRel.equals("inneholder"))
			return "(" + anAttr + "=" + substring("*", lVal, "*") + ")";
		if (lRel.equals("inneholder ikke"))
			return "(!(" + anAttr + "=" + substring("*", lVal, "*") + "))";
		if (lRel.equals("begynner med"))
			return "(" + anAttr + "=" + substring("", lVal, "*") + ")";
		if (lRel.equals("slutter med"))
			return "(" + anAttr + "=" + substring("*", lVal, "") + ")";
		throw new InvalidSearchFilterException("Ukjent relasjon '" + aRelation + "' for " + anAttr);
	}

	/** An empty value gives the presence test "*". */
	private static String substring(String aPre, String aVal, String aPost) {
		// Without this, an empty value would give "**". With the presence test, "inneholder ikke"
		// with an empty value matches entries lacking the attribute.
		return aVal.length() == 0 ? "*" : aPre + aVal + aPost;
	}

	/**
	 * Escapes a value for a DN (aForDn true, RFC 4514: , + " \ &lt; &gt; ; = and a leading # or
	 * space and a trailing space get a backslash) or for a search filter (RFC 4515: * ( ) \ and NUL
	 * become \2a \28 \29 \5c \00). Null gives "".
	 */
	public static String escapeSpecialChars(String aValue, boolean aForDn) {
		if (aValue == null)
			return "";
		StringBuffer lBuf = new StringBuffer();
		int lLen = aValue.length();
		for (int i = 0; i < lLen; i++) {
			char c = aValue.charAt(i);
			if (aForDn) {
				// " a " gives "\ a\ ". A # is escaped only in first place, and a space only first
				// or last.
				if (",+\"\\<>;=".indexOf(c) != -1
						|| (i == 0 && (c == '#' || c == ' '))
						|| (i == lLen - 1 && c == ' '))
					lBuf.append('\\').append(c);
				else if (c == 0)
					lBuf.append("\\00");
				else
					lBuf.append(c);
			} else {
				// "a(b)" gives "a\28b\29"; the hex escapes are what a filter parser expects, not
				// backslash plus the character.
				switch (c) {
				case '*': lBuf.append("\\2a"); break;
				case '(': lBuf.append("\\28"); break;
				case ')': lBuf.append("\\29"); break;
				case '\\': lBuf.append("\\5c"); break;
				case 0: lBuf.append("\\00"); break;
				default: lBuf.append(c);
				}
			}
		}
		return lBuf.toString();
	}
}
