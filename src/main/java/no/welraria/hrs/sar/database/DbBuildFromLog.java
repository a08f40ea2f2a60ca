/*
 * Rebuilds the database by replaying archived XML log documents through the parser supplied by a
 * Logger. Both constructors run the whole build at once, so creating an instance is the only call
 * needed. The build scans the numerically named subfolders of a log directory, plus the numeric
 * folders under their AvsluttedeHendelser folder. It collects every XML file there, splits each
 * file into XML document strings, parses each string into a DOM, and hands it to SARparse.myParse.
 * It prints the time spent on each file and on the whole run.
 */
package no.welraria.hrs.sar.database;

import java.io.File;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import no.welraria.hrs.sar.tools.Const;
import no.welraria.hrs.sar.tools.SARparse;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DbBuildFromLog
{
	/**
	 * Created by both constructors before the build starts; its only use here is to supply the
	 * SARparse instance that receives every parsed document.
	 */
	Logger controller;

	public DbBuildFromLog()
	{
		this.controller = new Logger();
		buildFromlog();
	}

	public DbBuildFromLog( String aDir )
	{
		this.controller = new Logger();
		buildFromLog(aDir);
	}

	private void buildFromlog()
	{
		buildFromLog(Const.LOG_DIR);
	}

	/**
	 * Runs synchronously inside the constructor. Errors in a single document are logged and
	 * skipped, but a parser configuration failure stops the whole build.
	 */
	private void buildFromLog( String aDir )
	{
		Log.init("DBBuild");

		System.out.println("-------------------------------------------");

		List opList = new ArrayList();
		List lLogList = new ArrayList();

		File path = new File(aDir);
		long startTime = System.currentTimeMillis();

		// Accepts an entry only when its whole name parses as an int, so "1042" is kept and
		// "1042_old" or "tmp" is skipped; the entry type is not checked.
		String[] list = path.list(new FilenameFilter()
		{
			public boolean accept( File dir, String n )
			{
				File subdir = new File(n);
				try
				{
					int i = Integer.parseInt(n);
					return true;
				}
				catch (NumberFormatException ne)
				{
					return false;
				}
			}

		});

		SARparse lParse = controller.getParser();

		// opList is filled and emptied once per numeric folder, so each folder's files are parsed
		// before the next folder is scanned.
		for (int i = 0; i < list.length; i++)
		{
			String stringPath = path + "/" + list[i];

			//Her fylles listen opList med alle filene som finnes i angitt path//
			opList.addAll(FileUtils.getXmlFileNamesFromDir(stringPath));

			//Legg også til filene for alle avsluttede operasjoner//
			File finishedPath = new File(stringPath + "/" + "/AvsluttedeHendelser/");
			//Hent navnene (operasjonsnummer) til mapper med avsluttede hendelser
			String[] finishList = finishedPath.list(new FilenameFilter()
			{
				public boolean accept( File dir, String n )
				{
					File subdir = new File(n);

					try
					{
						int i = Integer.parseInt(n);
						return true;
					}
					catch (NumberFormatException ne)
					{
						return false;
					}
				}

			});
			// File.list returns null when the AvsluttedeHendelser folder does not exist, so
			// folders with no finished operations add nothing here.
			if (finishList != null)
			{
				for (int j = 0; j < finishList.length; j++)
				{
					stringPath = finishedPath + "/" + finishList[j];
					opList.addAll(FileUtils.getXmlFileNamesFromDir(stringPath));
				}
			}

			//Utfør metode myParse for hvert log-dokument
			Iterator lIt = opList.iterator();

			// A new DOM builder is made for each numeric folder; it turns off external general and
			// parameter entities so parsing never loads outside content.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder lDomParse;
			try
			{
				//Eksterne entiteter skal ikke lastes inn
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				lDomParse = factory.newDocumentBuilder();

			}
			catch (ParserConfigurationException pe)
			{
				Log.printStackTrace(pe);
				// Leaves the whole build, including any remaining folders, and skips the final
				// timing lines.
				return;
			}

			while (lIt.hasNext())
			{
				String opName = (String) lIt.next();
				// One file can hold several XML documents, and each comes back as a separate
				// string; lLogList only ever holds the documents of the current file because it is
				// cleared after them.
				lLogList.addAll(FileUtils.getXmlDocsForFile(new File(opName)));
				Iterator lIt2 = lLogList.iterator();

				long lTime = System.currentTimeMillis();
				while (lIt2.hasNext())
				{
					// Catching per document lets one malformed entry be logged without stopping
					// the rest of the file.
					try
					{
						String lDocString = (String) lIt2.next();
						StringReader lStrRead = new StringReader(lDocString);
						Document lDoc = lDomParse.parse(new InputSource(lStrRead));
						lParse.myParse(lDoc);
						lStrRead.close();
					}
					catch (Exception ioe)
					{
						Log.printStackTrace(ioe);
					}
				}
				// Whole seconds from integer division, so 1999 ms prints as 1 sek.
				long time2 = (System.currentTimeMillis() - lTime)/1000;
				System.out.println(opName+", lest inn: "+time2+"sek.");
				lLogList.clear();
			}
			opList.clear();
		}
		long time = (System.currentTimeMillis() - startTime)/1000;
		System.out.println("Oppdatering av database er ferdig, tid = " + time);
		System.out.println("-------------------------------------------");
	}

	private boolean invokedStandalone = false;

	/**
	 * Expects the log directory as the first argument; the build has already finished by the time
	 * the constructor returns.
	 */
	public static void main( String[] args )
	{
		DbBuildFromLog dbBuildFromLog = new DbBuildFromLog(args[0]);
		dbBuildFromLog.invokedStandalone = true;
	}
}
