package no.welraria.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/** Application texts.
 *  Strings read from a resource properties file, given either by URL
 *  or by name on the classpath.
 */
public class AppRes
{
   /**
    * Loaded lazily on the first getText call and never reloaded afterwards.
    */
   private static Properties theResource;
   /**
    * Once set, every later lookup returns the failure text without trying to load again.
    */
   private static boolean initFailed = false;

   private AppRes()
   {
   }

   /** Return the String with the given key.
    * @param key the key in the resource file
    * @return the String corresponding to the given key
    */
   public static String getText(String key)
   {
      // The check runs outside the lock, so two threads can both call initResource; the second
      // call then replaces the first Properties.
      if (theResource == null && !initFailed) {
        try {
          initResource();
        }
        catch (IOException e) {
          Log.error("Error initializing application resources : "+e.getMessage());
          initFailed = true;
        }
      }

      // Keys absent from the file give "Missing string (key)", so a lookup never returns null.
      if (initFailed)
        return "Failed to init app resources";
      else
        return theResource.getProperty(key, "Missing string ("+key+")");
   }

   /**
    * Prefers the URL in apptext.properties.url; if it is unset, empty or cannot be opened, falls
    * back to the named classpath resource.
    */
   private synchronized static void initResource() throws IOException
   {
     String apptexturl = Props.getProperty("apptext.properties.url");
     InputStream is = null;
     boolean read = false;

     if ((apptexturl != null) && (apptexturl.length() > 0)) {
       try {
         URL lUrl = new URL(apptexturl);
         is = lUrl.openStream();
         // Any IOException while opening the URL is swallowed here and leads to the classpath
         // fallback.
         read = true;
       }
       catch (IOException e) {
       }
     }

     // Fall back to the resource on the classpath
     if (!read) {
       ClassLoader cl = AppRes.class.getClassLoader();
       is = cl.getResourceAsStream(Props.getProperty("apptext.properties.name",
                                                                                                         "apptext_hrs.properties"));
     }
     theResource = new Properties();
     // If the classpath resource does not exist, is is null; Properties.load then throws
     // NullPointerException, which getText does not catch.
     theResource.load(is);
   }

}
