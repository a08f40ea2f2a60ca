/*
 * Holds two values, which can also be read from or written to a DOM element named "pair" whose
 * attributes "first" and "second" carry them as strings. Equality and hashCode combine both
 * values, and getID delegates to the first value.
 */
package no.welraria.tools;

import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.tordetor.tools.BinSearchInterface;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
The Pair class is simply a cointainer for a pair of objects.

The setFirst and setSecond methods are offered for convenience.
*/

public class Pair<A, B> implements Serializable, BinSearchInterface{

    public static final long serialVersionUID = 2281334048698968098L;

        private A first;
        private B second;

        public static final String FIRST_STR = "first";
        public static final String SECOND_STR = "second";
        public static final String PAIR_STR = "pair";

        public Pair(A aFirst, B aSecond){
                first = aFirst;
                second = aSecond;
        }

        /**
         * An element with any other name yields a pair of nulls. The cast to A and B is unchecked,
         * so the values are Strings whatever A and B are declared as.
         */
        public Pair(Element aElem){
                if (aElem.getNodeName().compareTo(PAIR_STR) == 0){
                        first = (A) aElem.getAttribute(FIRST_STR);
                        second = (B) aElem.getAttribute(SECOND_STR);
                }
                else{
                        first = null;
                        second = null;
                }
        }

        public A getFirst(){
                return first;
        }

        public B getSecond(){
                return second;
        }

        public void setFirst(A aObject){
                first = aObject;
        }

        public void setSecond(B aObject){
                second = aObject;
        }

    /**
     * Check that both keys are the same (with equals function).
     */
    public boolean equals(Object o){
        // Both values are compared with equals, and hashCode sums the two hashes, so equal pairs
        // always get equal hash codes.
        if( o instanceof Pair ){
            Pair lOther = (Pair) o;
            return getFirst().equals(lOther.getFirst()) &&
                getSecond().equals(lOther.getSecond());
        }
        return false;
    }

    public int hashCode(){
        return getFirst().hashCode() + getSecond().hashCode();
    }

    public Element getAsXmlElement(){
        Document genDoc = null;
        try{
            DocumentBuilder fac = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            genDoc = (Document)fac.newDocument();
        }
        catch (Exception e){
            Log.printStackTrace(e);
        }
        // Each call builds a fresh Document only to create the element. The values are cast to
        // String, matching what the Element constructor reads back.
        Element lElem = genDoc.createElement("pair");
        lElem.setAttribute("first", (String)getFirst());
        lElem.setAttribute("second", (String)getSecond());
        return lElem;
    }

    /**
     * The first value must implement BinSearchInterface, and its ID becomes the pair's ID.
     */
    public String getID(){
        return (( BinSearchInterface ) getFirst()).getID();
    }
}
