/*
 * Reads resource template files, those named with the .conf ending, from one directory, and also
 * reads object class hierarchy files. parse, getTemplateMap and getAllResources each list the
 * directory and run parseFile on every readable template. They return the templates as a list, as
 * a map keyed by object class, or as a set of (attribute, label, ID) triples across all templates.
 * parseFile expects an objectclass header, a requires line and required attribute lines,
 * optionally followed by an allows line and optional attribute lines. The hierarchy readers split
 * lines on colons, commas or whitespace, where a name may carry a prefix before a dash. Failures
 * are logged and returned as null.
 */
package no.welraria.hrs.sar.resource.ldap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import no.welraria.tools.Log;
import no.welraria.tools.Tripple;

public class TemplateParser
{
    String path;

    private static final String TEMPLATE_EXT = ".conf";

    private static final String KEYWORD_OBJECTCLASS = "objectclass";

    private static final String KEYWORD_REQUIRES = "requires";

    private static final String KEYWORD_ALLOWS = "allows";

    public TemplateParser(String aPath)
    {
        path = aPath;
    }

    /**
     * Adds a Tripple of attribute, label and ID for each item of every template that parses and
     * has attributes, so the set mixes items from all templates. Returns null after logging when
     * path is not a readable directory.
     */
    public Set getAllResources()
    {
        File lPathFile = new File(path);
        if (!lPathFile.isDirectory() || !lPathFile.canRead())
        {
            Log.error(path + " er ikke en lesbar katalog");
            return null;
        }

        // Get files in the directory specified by path
        String lFileList[] = lPathFile.list(new FilenameFilter()
        {
            public boolean accept(File aDir, String aName)
            {
                return aName.endsWith(TemplateParser.TEMPLATE_EXT);
            }
        });

        Set lResources = new HashSet();
        // Unreadable files are skipped silently. A file that fails to parse is logged by
        // parseFile, returns null and is skipped too.
        for (int lFileIndex = 0; lFileIndex < lFileList.length; lFileIndex++)
        {
            File lFile = new File(lPathFile, lFileList[lFileIndex]);

            if (!lFile.canRead())
            {
                continue;
            }

            TemplateData lData = parseFile(lFile);
            if (lData != null)
            {
                List lAttributes = lData.getAttributes();
                if (lAttributes == null)
                {
                    continue;
                }
                Iterator lIt = lAttributes.iterator();
                while (lIt.hasNext())
                {
                    TemplateItem lItem = (TemplateItem) lIt.next();
                    Tripple lEntry = new Tripple(lItem.getAttribute(), lItem
                            .getLabel(), lItem.getID());
                    lResources.add(lEntry);
                }
            }
        }
        return lResources;
    }

    /**
     * Keeps the first token of each line, splitting on spaces, tabs and colons, so "person: top"
     * adds person and an empty line adds nothing. Returns null if the file is missing or reading
     * fails.
     */
    public List getObjectclassHierarchy(String fileName)
    {
        List list = new ArrayList();
        BufferedReader in;
        try
        {
            in = new BufferedReader(new FileReader(fileName));
        }
        catch (FileNotFoundException fnfe)
        {
            Log.error("Finner ikke filen " + fileName);
            return null;
        }

        int index = 0;
        String line;
        try
        {
            while ((line = in.readLine()) != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(line, " \t:");
                if (tokenizer.hasMoreTokens())
                {
                    String objectclass = tokenizer.nextToken();
                    objectclass.trim();
                    list.add(objectclass);
                }
            }
        }
        catch (Exception ex)
        {
            Log.printStackTrace(ex);
            return null;
        }
        return list;
    }

    /**
     * Returns one TemplateData per readable template that parses, in the order File.list gives,
     * which the platform does not define.
     */
    public List parse()
    {
        List lMapList = new ArrayList();
        File lPathFile = new File(path);
        if (!lPathFile.isDirectory() || !lPathFile.canRead())
        {
            Log.error(path + " er ikke en lesbar katalog");
            return null;
        }

        // Get files in the directory specified by path
        String lFileList[] = lPathFile.list(new FilenameFilter()
        {
            public boolean accept(File aDir, String aName)
            {
                return aName.endsWith(TemplateParser.TEMPLATE_EXT);
            }
        });

        for (int lFileIndex = 0; lFileIndex < lFileList.length; lFileIndex++)
        {
            File lFile = new File(lPathFile, lFileList[lFileIndex]);

            if (!lFile.canRead())
            {
                continue;
            }

            TemplateData lObject = parseFile(lFile);
            if (lObject != null)
            {
                lMapList.add(lObject);
            }
        }
        return lMapList;
    }

    /**
     * Keys the map by object class, so when two files declare the same class only the one
     * processed last remains.
     */
    public Map getTemplateMap()
    {
        HashMap map = new HashMap();
        File lPathFile = new File(path);
        if (!lPathFile.isDirectory() || !lPathFile.canRead())
        {
            Log.error(path + " er ikke en lesbar katalog");
            return null;
        }

        // Get files in the directory specified by path
        String lFileList[] = lPathFile.list(new FilenameFilter()
        {
            public boolean accept(File aDir, String aName)
            {
                return aName.endsWith(TemplateParser.TEMPLATE_EXT);
            }
        });

        for (int lFileIndex = 0; lFileIndex < lFileList.length; lFileIndex++)
        {
            File lFile = new File(lPathFile, lFileList[lFileIndex]);

            if (!lFile.canRead())
            {
                continue;
            }

            TemplateData template = parseFile(lFile);
            if (template != null)
            {
                map.put(template.getObjectClass(), template);
            }
        }
        return map;
    }

    /*
     * Get objectClass file with all obectClass names on left hand side: string
     * string string string
     */
    public List parseHierarchy(String aFile)
    {
        // Builds one String array per line. The first token is always kept. Each later token is
        // kept when it has no dash, or when its text before the first dash contains a or c; the
        // prefix is then removed. For example, "person: a-organization, c-device, x-foo" gives
        // {person, organization, device}. Lines with a single token, and empty lines, add nothing.
        List list = new ArrayList();
        BufferedReader in;

        try
        {
            in = new BufferedReader(new FileReader(aFile));
        }
        catch (FileNotFoundException fnfe)
        {
            Log.error("Finner ikke filen " + aFile);
            return null;
        }
        String line;
        try
        {

            while ((line = in.readLine()) != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(line, " \t:,");
                int lNumTokens = tokenizer.countTokens();
                if (lNumTokens == 1)
                {
                    // Skip lines holding a single object class
                    continue;
                }

                // Sized for every token, while lIndex counts only the kept ones; the copy below
                // trims the array to that count.
                String lTempObjectClasses[] = new String[lNumTokens];
                boolean lFirst = true;
                int lIndex = 0;

                while (tokenizer.hasMoreTokens())
                {
                    boolean lUseInAdm = true;
                    boolean lUseInClient = false;
                    // We have pure objectClass
                    String lTemp = tokenizer.nextToken();
                    int lSep = lTemp.indexOf("-");
                    if (lSep != -1)
                    {
                        // Special composite
                        String lTempUse = lTemp.substring(0, lSep);
                        lTemp = lTemp.substring(lSep + 1);
                        lUseInAdm = (lTempUse.indexOf("a") != -1);
                        lUseInClient = (lTempUse.indexOf("c") != -1);
                    }

                    // First entry is the pure objectClass
                    // If admin and clients may not uyse it -
                    // skip, otherwise add the object class token
                    if (!lFirst && !lUseInAdm && !lUseInClient)
                    {
                        continue;
                    }
                    lTempObjectClasses[lIndex] = lTemp;
                    lIndex++;
                    lFirst = false;
                }
                // Make array of correct length
                if (lIndex == 0)
                {
                    continue;
                }
                String lObjectClasses[] = new String[lIndex];
                for (int i = 0; i < lIndex; i++)
                {
                    lObjectClasses[i] = lTempObjectClasses[i];
                }
                list.add(lObjectClasses);

            }
        }
        catch (IOException ioe)
        {
            Log.error("Feil under parsing av " + aFile + ": "
                    + ioe.getLocalizedMessage());
            return null;
        }
        return list;
    }

    /*
     * Map each object class define in file to all allowed object classes string
     * string string string string string
     */

    public static Map getObjectclassMap(String file)
    {
        // Maps the first token of each non-empty line to a list of the remaining tokens, with text
        // up to the first dash removed but without the a/c filtering of parseHierarchy. For
        // example, "person: a-organization, x-foo" maps person to [organization, foo]. A key
        // repeated on a later line replaces the earlier list. Returns null after logging if the
        // file is missing or reading fails.
        HashMap map = new HashMap();
        BufferedReader in;

        try
        {
            in = new BufferedReader(new FileReader(file));
        }
        catch (FileNotFoundException fnfe)
        {
            Log.error("Finner ikke filen " + file);
            return null;
        }
        String line;
        try
        {

            while ((line = in.readLine()) != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(line, " \t:,");
                ArrayList objectClasses = new ArrayList();
                String value;
                if (tokenizer.hasMoreTokens())
                {
                    String key = tokenizer.nextToken();
                    while (tokenizer.hasMoreTokens())
                    {
                        value = tokenizer.nextToken();
                        int sepPos = value.indexOf("-");
                        
                        if (sepPos != -1) 
                        {
                            value = value.substring(sepPos + 1).trim();
                        }
                        
                        objectClasses.add(value);
                    }
                    map.put(key, objectClasses);
                }
            }
        }
        catch (Exception e)
        {
            Log.printStackTrace(e);
            return null;
        }
        return map;
    }

    /**
     * Parses one template, or returns null after logging when the file is missing or empty, or
     * when its header or requires line is malformed. The header is objectclass <class> =
     * <description>. The next line must be exactly requires, followed by required attribute lines
     * up to a line that is exactly allows, or up to the end of the file. Optional attribute lines
     * come after allows. Every attribute starts with a null value and is marked required before
     * allows and not required after it.
     */
    private TemplateData parseFile(File aFile)
    {
        TemplateData lData = new TemplateData();

        BufferedReader in;
        try
        {
            in = new BufferedReader(new FileReader(aFile));
        }
        catch (FileNotFoundException fnfe)
        {
            Log.error("Finner ikke filen " + aFile.getName());
            return null;
        }

        String line;
        try
        {
            // read the objectclass header line
            line = in.readLine();
            if (line == null)
            {
                Log.warning(aFile.getName() + " er tom");
                return null;
            }
            line = line.trim();
            // The check is case sensitive and looks only at the start of the trimmed line.
            if (!line.startsWith(KEYWORD_OBJECTCLASS))
            {
                Log.error(aFile.getName() + " starter ikke med "
                        + KEYWORD_OBJECTCLASS);
                return null;
            }
            // Needs the keyword, the class and at least one description word. "objectclass vessel
            // = Rescue boat" splits into objectclass, vessel, Rescue, boat and passes, while
            // "objectclass vessel" fails.
            StringTokenizer tokenizer = new StringTokenizer(line, " \t=");
            if (tokenizer.countTokens() < 3)
            {
                Log.error(aFile.getName()
                        + " inneholder ikke relativ DN og beskrivelse");
                return null;
            }
            tokenizer.nextToken(); // skip "objectclass"
            lData.setObjectClass(tokenizer.nextToken());
            // Switching the delimiters to line breaks returns the rest of the line after the class
            // token, " = Rescue boat". Trimming it and removing the leading = gives "Rescue boat",
            // with inner spaces kept.
            String lDescription = tokenizer.nextToken("\n\r").trim();
            if (lDescription.startsWith("="))
            {
                lDescription = lDescription.substring(1).trim();
            }
            lData.setDescription(lDescription);
            line = in.readLine();
            if (line == null || !line.trim().equals(KEYWORD_REQUIRES))
            {
                Log.error(aFile.getName() + " inneholder ikke "
                        + KEYWORD_REQUIRES);
                return null;
            }
            // The first required line that yields at least two tokens becomes the resource name
            // attribute used by getRdn. A template without such a line keeps the name attribute
            // "".
            boolean nameAttributeSet = false;
            // Now start parsing the top level attributes
            while ((line = in.readLine()) != null
                    && !line.trim().equals(KEYWORD_ALLOWS))
            {
                // Attribute lines look like "attr=Label[origID]" with an optional type after it.
                // Lines with fewer than 2 tokens are skipped; a missing or empty [origID] gives "".
                StringTokenizer tokenizer1 = new StringTokenizer(line, "=[]");

                if (tokenizer1.countTokens() < 2)
                {
                    continue;
                }
                // Attribute names are lowercased here, and so is the name attribute taken from
                // them.
                String lAttribute = tokenizer1.nextToken().trim()
                        .toLowerCase();
                String lDescription1 = tokenizer1.nextToken().trim();
                if (!nameAttributeSet)
                {
                    lData.setResourceNameAttribute(lAttribute);
                    nameAttributeSet = true;
                }
                String lOrigID = tokenizer1.hasMoreTokens() ? tokenizer1.nextToken().trim() : "";
                String lTypeDescription = "fritekst";
                // In the requires section the type token is used untrimmed, while the allows
                // section trims it and ignores an empty one.
                if (tokenizer1.hasMoreTokens())
                {
                    lTypeDescription = tokenizer1.nextToken();
                }
                lData.setAttribute(lAttribute, lDescription1, lOrigID,
                        lTypeDescription, null, true);
            }

            // Reached either at the allows line or at the end of the file; only the first case
            // reads optional attributes.
            if (line != null && line.trim().equals(KEYWORD_ALLOWS))
            {
                while ((line = in.readLine()) != null)
                {
                    StringTokenizer tokenizer1 = new StringTokenizer(line,
                            "=[]");

                    if (tokenizer1.countTokens() < 2)
                    {
                        continue;
                    }
                    String lAttribute = tokenizer1.nextToken().trim()
                            .toLowerCase();
                    String lDescription1 = tokenizer1.nextToken().trim();
                    String lOrigID = tokenizer1.hasMoreTokens() ? tokenizer1.nextToken().trim() : "";
                    String lTypeDescription = "fritekst";
                    if (tokenizer1.hasMoreTokens())
                    {
                        String lDesc = tokenizer1.nextToken().trim();
                        if (lDesc.length() > 0)
                        {
                            lTypeDescription = lDesc;
                        }
                    }
                    lData.setAttribute(lAttribute, lDescription1, lOrigID,
                            lTypeDescription, null, false);
                }
            }

        }
        catch (IOException ioe)
        {
            Log.error("Feil under parsing av " + aFile.getName() + ": "
                    + ioe.getLocalizedMessage());
            return null;
        }
        finally
        {
            // Once the reader is open it is closed on every path, including the early null
            // returns, and a failure to close is ignored.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
        return lData;
    }
}
