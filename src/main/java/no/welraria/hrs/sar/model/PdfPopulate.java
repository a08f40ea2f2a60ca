package no.welraria.hrs.sar.model;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.welraria.tools.Log;

/**
 * This class is a utility to populate preregistered fields into a pdf form.
 * The need of this is to fill a preconfigured pdf form with entered data and
 * the output is a PDF that can be viwed or further sent or printed using
 * standard tools like acrobat reader. If fiedls have the same keys, then the
 * form content will be redundant.
 */
public class PdfPopulate {

    /**
     * SimpleDateFormat is not thread safe, and this shared instance is used by every call to
     * populate.
     */
    public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

    public static String populate(URL templateURL, Map fields, File outDir) {
        OutputStream out = null;
        PdfStamper stamper = null;
        try {
            PdfReader reader = new PdfReader(templateURL);
            // A minute-resolution timestamp prefixes the output name, so two fills of one template
            // in the same minute write the same file.
            String dateString = sdf.format(Calendar.getInstance().getTime());
            // build output file name from the template file name
            String name = "";
            // The "\\" check only applies when a backslash is past the first character; otherwise
            // the name after the last "/" is used.
            if (templateURL.getFile().lastIndexOf("\\") > 0) {
                name = templateURL.getFile().substring(templateURL.getFile().lastIndexOf("\\") + 2);
            } else {
                name = templateURL.getFile().substring(templateURL.getFile().lastIndexOf("/") + 1);
            }
            File outFile = new File(outDir, dateString + name);
            out = new FileOutputStream(outFile);
            stamper = new PdfStamper(reader, out);
            AcroFields acroFields = stamper.getAcroFields();
            Set set = fields.entrySet();
            int n = 1;
            // Fields whose names are not in the form are skipped, because setField returns false
            // for them.
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String fieldName = (String) entry.getKey();
                boolean ok = acroFields.setField(fieldName, (String) entry.getValue());
                if (ok) {
                    acroFields.getFieldItem(fieldName);
                    // set so field is read only
                    acroFields.setFieldProperty(fieldName, "setfflags", 1, null);
                }
            }
            // The stamper must be closed to write the filled PDF before the path is returned; on
            // any failure null is returned.
            stamper.close();
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.warning(e.getMessage());
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (stamper != null) {
                    stamper.close();
                }
            } catch (Exception e) {
                Log.warning(e.getMessage());
            }
        }
    }
}
