/*
 * Wraps a String so it can be identified and compared by its text.
 */
package no.welraria.tools;

import org.tordetor.tools.BinSearchInterface;

public class MyString implements BinSearchInterface, Comparable{
        String string;

        public MyString(String aString){
                string = aString;
        }

        public String getID(){
                return string;
        }

        /**
         * Compares against a plain String, or, if that cast fails, against another
         * BinSearchInterface's getID(). If both casts fail, the stack trace is logged and the
         * comparison uses an empty string.
         */
        public int compareTo(Object o){
                String aString = "";
                try{
                        aString = (String)o;
                }
                catch (Exception ex){
                        try{
                                aString = ((BinSearchInterface)o).getID();
                        }
                        catch (Exception e){
                                Log.printStackTrace(e);
                        }
                }
                return string.compareTo(aString);
        }
}
