package no.welraria.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.UIManager;

/**
 * This class provides a singleton implementation of the Properties class.
 * The class provides static properties where it reads properties in descending
 * order from :
 * <ul>
 * <li>the current working directory file named app.properties</li>
 * <li>the user home directory file named app.properties.</li>
 * <li>the file specified in the property 'property.file'.</li>
 * <li>the system properties (e.g. passed with a -D switch on the java command.</li>
 * <li>a URL specified in the property 'property.server'.</li>
 * </ul>
 * Thus a value in the system properties will override a value in the 
 * app.properties file
 *
 * The value of a property can be a macro, that is it can be a symbol of
 * another property. For instance 
 * <ul>
 * <code>
 * test=[test.2]<br>
 * test.2=The second test
 * </code>
 * </ul>
 *
 * In this example, <code>Props.getProperty("test")</code> will return 
 * "The second test".
 *
 * The property "property.file" can also specify a directory. In this case, the
 * property file of that directory (if it exists) is also read
 */
public class Props 
{
      /*+++++++++++++++++++++++++++++++++++++++*/
    /*++++++++++++++ PROPERTIES +++++++++++++++*/
      /*+++++++++++++++++++++++++++++++++++++++*/
    /** The cached properties */
    private static Map propertyMap = new HashMap(); 
      /** Name of the property holding the server URL */
      private static final String PROPERTY_SERVER = "property.server";
      /** The property specifying the property file or the directory holding it */
      private static final String PROPERTY_FILE = "property.file";
    /** The property file name */
    private static final String DEFAULT_PROPERTY_FILE = "/app.properties";
    /** <code>true</code> if the cache has been loaded */
    private static boolean isCacheLoaded = false;
    /** List of keys already expanded. Used by the expandMacro method */
    private static Set tree = new HashSet();
    
      /*+++++++++++++++++++++++++++++++++++++++*/
    /*+++++ CONSTRUCTORS AND INITIALIZERS +++++*/
      /*+++++++++++++++++++++++++++++++++++++++*/
    /**
    * The private constructor.
    * Prevents direct instantiation
    */
    private Props() {}

      /*+++++++++++++++++++++++++++++++++++++++*/
    /*+++++++++++++ PUBLIC METHODS ++++++++++++*/
      /*+++++++++++++++++++++++++++++++++++++++*/
    /**
     * Returns the property value matching the specified key.
     * @param aKey the requested property key.
     * @return the properties is exists, <code>null</code> if not
      */   
    public static synchronized String getProperty(String aKey) {
        return getProperty(aKey, true);   
    }
    
    /**
     * Reloads the cache. 
     * This method reloads the cache from the property files and system properties.
     * Once this method has been called, the expanded values of the properties 
     * will be static, i.e. further modifications of the system properties will
     * have no effect.  
     */
    public static synchronized void reload() 
    {
        // Replacing the map, not clearing it, drops every entry that came from a URL or file no
        // longer present. Macro values are expanded on each read, so the cache holds raw values.
        propertyMap = new HashMap();
        isCacheLoaded = false;
        loadCache();
    }

	/**
	 * Returns the value of a property, while optionally expanding the value 
	 * if it contains macros. The macros are formed by enclosing the referenced
	 * property key within square brackets. 
	 * <p>
	 * A key that is already being expanded is not expanded again, so macro
	 * references forming a loop are left partly unexpanded.
	 * <p>
	 * Examples:<br>
	 * Consider the following property values:<br>
	 * <code> 
	 * ABC = foo<br>
	 * DEF = baz<br>
	 * GHI = [ABC]<br>
	 * JKL = [GHI]<br>
	 * MNO = [JKL]<br>
	 * XXX = [MNO]<br>
	 * YYY = [XXX]<br>
	 * ZZZ = [YYY]<br>
	 * </code>
	 * 
	 * <br><br>With <code>doExpandMacros = false</code>, <code>Props.getProperty("ZZZ")</code> returns "[YYY]", while
	 * with <code>doExpandMacros = true</code> it returns "foo".
	 * 
     * @param aKey The property key
     * @param doExpandMacros <code>true</code> if the macros in the value of the specified
     * property should be expanded ('fill in values'). Macros must be specified 
     * like [host].[TEST].[i386].[conf]
     * @return The property is it exists. Otherwise <code>null</code>
     */
	private static synchronized String getProperty(String aKey, boolean doExpandMacros) 
	{   
		// We might need to load it
		if (!isCacheLoaded) loadCache();

		// A key that is absent, maps to "" or maps only to whitespace all yield null, so callers
		// never see an empty string.
		String lValue = (String)propertyMap.get(aKey);
 
		if (lValue!=null && lValue.length()==0) lValue = null;

		if (lValue != null) {
			lValue = lValue.trim();
			if (lValue.length()==0) {
				lValue = null;
			} else {
				// Lets check if we should expand the macros (such as [foo])
				if (doExpandMacros && !tree.contains(aKey)) {
					// The key stays in the tree only while its own value is being expanded. A
					// nested reference back to it returns the raw value with its brackets, which
					// ends a loop such as a=[b], b=[a].
					tree.add(aKey); // Helpful to detect macro loops
					lValue = expandMacros(lValue);
					tree.remove(aKey);
				}
			}
		}
		return lValue;
	}

	/**
	 * Expands the macros contained in the supplied <code>value</code> and 
	 * returns the expanded value.
	 * Note the if the macro value is not defined, this method inserts a
	 * empty String instead of the macro string.
	 * 
	 * @param value The supplied string that holds macros
	 * @return The expanded value, or <code>value</code> if <code>value==null</code>
	 */
	public static String expandMacros(String value) 
	{
		String result = value;
		
		if (value != null && value.length() > 0) {
			String macros[] = getMacros(value);
			
			for (int i=0; i<macros.length; i++) {
				// Each macro is resolved through the cache and expanded in turn, so a chain such
				// as ZZZ -> YYY -> ... -> ABC resolves fully. An undefined macro becomes "".
				String macroValue = getProperty(macros[i], true);
				macroValue = macroValue == null ? "" : macroValue;  
				// String.replace substitutes every literal occurrence, so a macro that appears
				// twice is resolved once and both copies are filled. A repeated name in the macros
				// array then finds nothing left to replace.
				result = result.replace("["+macros[i]+"]", macroValue);
			}
		}
		return result;
	}
	
    /**
     * Returns the property.
     * @param aKey the property key.
     * @param aDefaultValue the default value if the property doesn't exist.
     * The default value can be a property macro such as [host].[TEST].[i386].[conf]
      */   
    public static synchronized String getProperty(String aKey, String aDefaultValue) {

        // A blank default is treated as no default, so the result is null rather than an empty
        // string.
        if (aDefaultValue != null) {
            aDefaultValue = aDefaultValue.trim();
            if (aDefaultValue.length()==0) aDefaultValue=null;
        }
        String lValue = getProperty(aKey);
		// The default goes through the same macro expansion as stored values, so "[host].conf"
		// works as a fallback.
		return lValue != null ? lValue : expandMacros(aDefaultValue);
    
    }
    
    /**
     * Returns the properties.
     */   
    public static synchronized Map getProperties() {
        if (!isCacheLoaded) loadCache();
        // This is the live cache map, not a copy. Changes made by the caller alter what
        // getProperty returns until the next reload.
        return propertyMap;
    }
    
      /*+++++++++++++++++++++++++++++++++++++++*/
    /*++++++++++++++ PRIVATE METHODS ++++++++++*/
      /*+++++++++++++++++++++++++++++++++++++++*/
    /**
    * Loads the cache.
    */
    private static synchronized void loadCache() 
    {
        // Each later source is put over lMap, so a later source wins on a shared key. The order is
        // working directory, then home, then property.file, then system properties.
        Map lMap = new HashMap();
        Map lMapRef = null;
        Properties lSystemProps = System.getProperties();
        
        //--- Run order is important!!!
        
        //--- 1. Check first in current working directory
        String lPropFile = lSystemProps.getProperty("user.dir")+DEFAULT_PROPERTY_FILE;
        // A missing or unreadable file gives null and is skipped without error.
        lMapRef = getFileProperties(lPropFile);
        if (lMapRef!=null) lMap.putAll(lMapRef);
        
        //--- 2. Check in user's home
        lPropFile = lSystemProps.getProperty("user.home")+DEFAULT_PROPERTY_FILE;
        lMapRef = getFileProperties(lPropFile);
        if (lMapRef!=null) lMap.putAll(lMapRef);
        
        //--- 3. Check for property located in PROPERTY_FILE
        lPropFile = lSystemProps.getProperty(PROPERTY_FILE);
        if (lPropFile!=null) {
            // A directory is turned into "<dir>/app.properties". For example, "/etc/x/" and
            // "/etc/x" both become "/etc/x/app.properties".
            File lFile = new File(lPropFile);
            if (lFile.isDirectory()) {
                if (lPropFile.endsWith("\\") || lPropFile.endsWith("/")) {
                    lPropFile = lPropFile.substring(0,lPropFile.length()-1);
                }
                lPropFile = lPropFile + DEFAULT_PROPERTY_FILE;
            }
            lMapRef = getFileProperties(lPropFile);
            if (lMapRef!=null) lMap.putAll(lMapRef);
        }
        
        //--- 4. Last check for system properties. This is also for
        //       VM switches.
        lMap.putAll(lSystemProps);

		//--- 5. Has a PROPERTY_SERVER URL been defined?
		// PROPERTY_SERVER must always be a context URL
		String lPropServer = (String) lMap.get(PROPERTY_SERVER);
		// property.server is read from the merged map, so it can be set in any file or as a system
		// property.
		if (lPropServer != null) {
			lMapRef = getURLProperties(lPropServer);
			if (lMapRef != null) {
				checkHostProperties(lMapRef);
				// Server values go into propertyMap before lMap, so any file or system property
				// with the same key overrides the server. This holds even though the server is
				// read last.
				propertyMap.putAll(lMapRef);
			}   
		}
		   
		//--- 6. Put all other properties in the correct order
		propertyMap.putAll(lMap);
        
        // This is set only after both putAll calls, so a failure partway through leaves the cache
        // unloaded and it is retried on the next read.
        isCacheLoaded = true;
        
            
    }
    
    /**
    * Returns the std properties from a property file.
    * @return map object if read was OK. Otherwise <code>null</code>.
    */
    private static Map getFileProperties(String aFilename) {
        File lFile = new File(aFilename);
        if (lFile.isFile() && lFile.canRead()) {
            InputStream lInputStream=null;
            try {
                lInputStream =new BufferedInputStream(new FileInputStream(lFile));
                // getInputStreamProperties closes the stream in both the success and failure
                // paths.
                return getInputStreamProperties(lInputStream);
            } catch (FileNotFoundException e) {
                return null;
            }
            
        } else {
            return null;
        }
    } 
    
    /**
    * Returns the std properties from an InputStream.
    * @return map object if read was OK. Otherwise <code>null</code>.
    */
    private static Map getInputStreamProperties(InputStream aInputStream) {
        
        try {
            Properties lProps = new Properties();
            lProps.load(aInputStream);
            // The result is a Properties object, which is a Map keyed by String for files.
            return lProps;
        } catch (IOException e) {
            return null;
        } finally {
             try {
                if (aInputStream!=null) aInputStream.close();
            } 
            catch (IOException ioe) {}
        
        }
    } 

    
    /**
    * Returns the property for a given server.
    * @return map object if of read was OK. Otherwise <code>null</code>.
    */
    private static Map getURLProperties(String aServer) {
        try {
            URL lURL = new URL(aServer+"/app.properties");
            return getInputStreamProperties(lURL.openStream());
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
    * Replaces the keys of the form [host]key with key when host is this host,
    * and removes the host keys of other hosts.
    */
    private static void checkHostProperties(Map aMap) {
        Map lNewMap = new HashMap();
        Set lKeySet = aMap.keySet();
        String lKey;
        Iterator lIt = lKeySet.iterator();
        while (lIt.hasNext()) {
            lKey = (String)lIt.next();
            lKey = lKey.trim();
            if (lKey.startsWith("[")) {
                int lEndIndex = lKey.indexOf("]");
                // A key of the form "[host]key" is split at the first ']'. With "[srv1] db.url",
                // the host is "srv1" and the key is "db.url".
                String lHost = lKey.substring(1,lEndIndex).trim();
                String lNewKey = lKey.substring(lEndIndex+1).trim();
                try {
                    if (lHost.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {

                        // Only entries for this machine's host name, compared ignoring case, are
                        // kept under their bare key.
                        lNewMap.put(lNewKey, aMap.get(lKey));
                    }
                } catch (UnknownHostException ex) {}
                // Every host-prefixed entry is removed, whether it matched or not. Removal goes
                // through the iterator so the loop over the same key set can continue.
                lIt.remove();
            }
        }
        
        // The de-prefixed keys are added after the loop, so they replace any plain key of the same
        // name from the same server file.
        aMap.putAll(lNewMap);
    }
    
    /**
     * Returns an array containing all the macros in the supplied <code>content</code>. 
     * Note: All occurances of '[' in the supplied string will be 
     * considered a macro, including any occurrant of the normal '[' and ']' 
     * notation for lists.
     * Example
     * <br>Given the content value
     * <br><code>[a] b [c][d[e] [f]g</code>
     * <br>the following macros are returned:
     * <code>a</code>, <code>c</code>, <code>d</code>, <code>e</code>, <code>f</code>
     * 
     */  
    private static String[] getMacros(String content)
    {
    	String[] macros = new String[0];
    	
    	if (content != null) {
    		// Each '[' is tagged with '%' before splitting, so tokens that followed an opening
    		// bracket can be told apart from text after ']'. For "[a] b", the tokens are "", "%a"
    		// and " b", which gives the macro "a".
    		String taggedContent = content.replaceAll("\\[","[%");
    		String pattern = "[\\[\\]]";
            String[] tokens= taggedContent.split(pattern);
            int[]    macrosIndex = new int[tokens.length];
            int numMacros = 0;
            
            for (int i=0; i<tokens.length; i++) {
            	if (tokens[i].startsWith("%")) {
            		macrosIndex[numMacros++] = i;
            	}
            }
            
            macros = new String[numMacros];
            for (int i=0; i<numMacros; i++) {
            	// Only the tag added here is removed. A '%' already in the macro name is kept.
            	macros[i] = tokens[macrosIndex[i]].replaceFirst("%","");
            }
    	}
    	
    	
        return macros;
    }

    public static String toString(Map aMap) {
        StringBuffer lBuffer = new StringBuffer("");
        
        if (aMap!=null) {
            String lNewLine = System.getProperty("line.separator");
            
            Set lSet = aMap.entrySet();
            Iterator lIt = lSet.iterator();
            while (lIt.hasNext()) {
                Map.Entry lMapEntry = (Map.Entry)lIt.next();
                lBuffer.append(lMapEntry.getKey()+" = "+lMapEntry.getValue());
                // No separator follows the last entry. An empty or null map gives "".
                if (lIt.hasNext()) lBuffer.append(lNewLine);
            }
        }
        return lBuffer.toString();
    
    }
    
    /**
     * Convenience method.
     * @return a String with the user login and local host name
     * separated by @, i.e. <user>@<host>.
     */
     public final static String getHostAndUser() {
        String lHost;
        try {
            lHost = java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            lHost="unknown";
        }
        // This builds "<user>@<host>", with "unknown" used when the host name cannot be resolved.
        return System.getProperty("user.name")+"@"+lHost;
     }

    /**
     * Convenience method.
     * @return name of this host
     */
     public final static String getHost() {
        try {
            return  java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            return "unknown";
        }
     }

    /**
     * Prints all properties and the installed look and feels.
     */
	public static void main(String args[]) {
        System.out.println(toString(getProperties()));
        UIManager.LookAndFeelInfo [] info =  UIManager.getInstalledLookAndFeels();
        
        for(int i = 0; i < info.length;i++)
        {
            String humanReadableName = info[i].getName();
            String className = info[i].getClassName();
            System.out.println(humanReadableName + " " + className);
            
        }
    }
}
