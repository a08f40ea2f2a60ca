/*
 * Drives map drawing across several display windows and display themes. Commands are queued as
 * setting/command pairs and run one by one on a daemon thread that polls every 100 ms, so callers
 * never wait for them. Themes are kept in a list with one current theme. Global layers are kept
 * per window and pushed to every theme, including themes added later. Changes are reported to
 * update listeners as UpdateEvents whose type tells what happened.
 */
package no.welraria.giscore;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import no.welraria.geo.projection.GeoBox;
import no.welraria.giscore.layer.SinglePointLayer;
import no.welraria.tools.FileUtils;
import no.welraria.tools.Log;
import no.welraria.tools.Pair;

public class GisDisplay implements GisEventListner {

    /**
     * Notified in registration order on the thread that made the change.
     */
    private List<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
    private List<DisplayWindowIF> dispWinList; // Settere som støtter DisplayWindowIF
    private List<DisplayTheme> dispThemeList; // Opsjonelle temaer
    private DisplayTheme currDispTheme;
    /**
     * LinkedHashMap keeps windows in insertion order, so layers are replayed to a new theme in
     * that order.
     */
    private Map<DisplayWindowIF, ArrayList<GisLayer>> globLay; // Separate layer lister pr vindu

    /**
     * Created by useGivenPosLayer; themes added afterwards also receive it in addDispTheme.
     */
    private SinglePointLayer givenPosLayer = null;

    private boolean stopped = false;

    /**
     * Vector is synchronized, so executeCommand can add while the flusher removes from the front,
     * giving first-in, first-out order.
     */
    private Vector<Pair> messages = new Vector<Pair>(100);

    /**
     * Drains the whole queue, then sleeps 100 ms. A command can therefore wait about that long
     * plus the time spent on earlier commands. An exception from one command is logged so the
     * thread keeps running, and an interrupt only logs a warning.
     */
    Thread flusher = new Thread(new Runnable()
    {
        public void run()
        {
            while (!stopped)
            {
                while (!messages.isEmpty())
                {
                    Pair lPair = messages.remove(0);
                    DisplaySetting lSet = (DisplaySetting) lPair.getFirst();
                    DisplayCommand lCom = (DisplayCommand) lPair.getSecond();
                    try
                    {
                        lSet.handleCommand(lCom);
                    }
                    catch (Exception e)
                    {
                        Log.printStackTrace(e);
                    }
                    lCom = null;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    Log.warning("flusher interrupted");
                }
            }
        }
    });

    public void setDoDraw(boolean doDraw)
    {
        this.doDraw = doDraw;
    }


    private boolean doDraw = true;

    public GisDisplay()
    {
        dispWinList = new ArrayList<DisplayWindowIF>();
        dispThemeList = new ArrayList<DisplayTheme>();
        globLay = new LinkedHashMap<DisplayWindowIF, ArrayList<GisLayer>>();
        // Daemon, so it does not keep the JVM alive; started here so commands queued right after
        // construction are handled.
        flusher.setDaemon(true);
        flusher.setName("DisplayThread");
        flusher.start();
    }

    // Command handling

    public void executeCommand(DisplayCommand dispCom, DisplaySetting aSetting)
    {
        // Returns at once; handleCommand runs later on the flusher thread, not on the caller's.
        messages.add(new Pair(aSetting, dispCom));
    }

    // Display themes

    public synchronized void addDispTheme(DisplayTheme aDispTheme)
    {
        if (!dispThemeList.contains(aDispTheme))
        {
            dispThemeList.add(aDispTheme);

            if (givenPosLayer != null)
            {
                aDispTheme.setGivenPosLayer(givenPosLayer);
            }

            // Gives the new theme every global layer of every window, so it matches the themes
            // added earlier.
            Set kSet = globLay.keySet();
            if (kSet != null)
            {
                Iterator sIt = kSet.iterator();
                while (sIt.hasNext())
                {
                    DisplayWindowIF lDispWin = (DisplayWindowIF) sIt.next();
                    ArrayList globLayList = globLay.get(lDispWin);
                    if (globLayList != null)
                    {
                        Iterator gli = globLayList.iterator();
                        while (gli.hasNext())
                        {
                            GisLayer gl = (GisLayer) gli.next();
                            aDispTheme.addGlobalLayer(gl, lDispWin);
                        }
                    }
                }
            }
            // Type 0 is fired for every addition, before any type 2 for becoming current.
            fireUpdated(0, aDispTheme);
            // the first theme added becomes the current one
            if (dispThemeList.size() == 1)
            {
                aDispTheme.setCurrent(true, dispWinList);
                currDispTheme = aDispTheme;
                fireUpdated(2, aDispTheme);
            }

        }

    }

    public DisplayTheme getCurrentDispTheme()
    {
        return currDispTheme;
    }

    public int sizeDispTheme()
    {
        return dispThemeList.size();
    }

    public DisplayTheme[] listDispTheme()
    {

        DisplayTheme[] lDispT = new DisplayTheme[dispThemeList.size()];
        return (DisplayTheme[])dispThemeList.toArray(lDispT);
    }

    public void removeDispTheme(DisplayTheme aDispTheme)
    {
        // The last theme can never be removed. The successor keeps the removed index, clamped to
        // the end: removing current B from A,B,C selects C, and removing current C selects B.
        if (dispThemeList.size() > 1)
        {
            int indexTheme = dispThemeList.indexOf(aDispTheme);
            dispThemeList.remove(aDispTheme);
            fireUpdated(1, aDispTheme);
            if (aDispTheme == currDispTheme)
            {
                aDispTheme.setCurrent(false, dispWinList);
                currDispTheme = dispThemeList.get(Math.min(indexTheme, dispThemeList.size() - 1));
                currDispTheme.setCurrent(true, dispWinList);
                fireUpdated(2, currDispTheme);
            }
        }
    }

    /**
     * Ignored for unknown themes or the current one; relies on a current theme already existing.
     */
    public void setCurrentDispTheme(DisplayTheme aDispTheme)
    {
        if (dispThemeList.contains(aDispTheme))
        {
            if (aDispTheme != currDispTheme)
            {
                currDispTheme.setCurrent(false, dispWinList);
                aDispTheme.setCurrent(true, dispWinList);
                currDispTheme = aDispTheme;
                fireUpdated(2, currDispTheme);
            }

        }

    }

    // DisplayWindow list handling:

    public void addDispWindow(DisplayWindowIF aDispWin)
    {
        if (!dispWinList.contains(aDispWin))
        {
            dispWinList.add(aDispWin);
            aDispWin.setGisDisplay(this);
        }

    }

    public void removeDispWindow(DisplayWindowIF aDispWin)
    {
        if (dispWinList.contains(aDispWin))
        {
            dispWinList.remove(aDispWin);
        }

    }

    public DisplayWindowIF[] listDispWindow()
    {
        DisplayWindowIF[] lDispW = new DisplayWindowIF[dispWinList.size()];
        return (DisplayWindowIF[])dispWinList.toArray(lDispW);
    }

    /**
     * Needs a current theme; redraws that theme's current setting in each window.
     */
    public void redrawAll()
    {
        Iterator lWinListIter = dispWinList.iterator();
        while (lWinListIter.hasNext())
        {
            DisplayWindowIF lDW = (DisplayWindowIF) lWinListIter.next();
            currDispTheme.getCurrentDispSet(lDW).redrawLayers();
        }
    }

    /**
     * A null layer returns before the map is touched; a window's list is created on its first
     * layer. Duplicates are skipped. Otherwise this display listens to the layer's events for that
     * window, and every theme gets the layer while the theme list is locked.
     */
    public void addGlobalLayer(GisLayer aLayer, DisplayWindowIF aDispWin)
    {

        ArrayList<GisLayer> globLayList = globLay.get(aDispWin);
        if (aLayer == null)
            return;
        if (globLayList == null)
        {
            globLayList = new ArrayList<GisLayer>();
            globLay.put(aDispWin, globLayList);
        }

        if (!globLayList.contains(aLayer))
        {
            globLayList.add(aLayer);
            aLayer.addGisEventListener(aDispWin, this);
            synchronized (dispThemeList)
            {
                Iterator lGlobLayIter = dispThemeList.iterator();
                while (lGlobLayIter.hasNext())
                {
                    DisplayTheme lDt = (DisplayTheme) lGlobLayIter.next();
                    lDt.addGlobalLayer(aLayer, aDispWin);
                }
            }
        }

    }

    /**
     * Does nothing when the window has no such layer.
     */
    public void removeGlobalLayer(GisLayer aLayer, DisplayWindowIF aDispWin)
    {
        ArrayList<GisLayer> globLayList = globLay.get(aDispWin);
        if (globLayList != null && globLayList.contains(aLayer))
        {
            globLayList.remove(aLayer);
            Iterator lGlobLayIter = dispThemeList.iterator();
            while (lGlobLayIter.hasNext())
            {
                DisplayTheme lDt = (DisplayTheme) lGlobLayIter.next();
                lDt.removeGlobalLayer(aLayer, aDispWin);
            }
        }
    }

    public GisLayer[] listGlobalLayer(DisplayWindowIF aDispWin)
    {
        // Returns null, not an empty array, when the window has never had a layer.
        ArrayList<GisLayer> globLayList = globLay.get(aDispWin);
        if (globLayList != null)
        {
            GisLayer[] lGisL = new GisLayer[globLayList.size()];
            return (GisLayer[])globLayList.toArray(lGisL);
        }
        else
            return null;
    }

    public void update(GisEvent aGisEvent)
    {
        // Only this event ID is handled: every theme is told through turnLayerOf about the event's
        // layer in each window. Other IDs are ignored.
        if (aGisEvent.getID() == 61)
        {
            for (int i = 0; i < dispWinList.size(); i++)
            {
                DisplayWindowIF displayWindowIF = (DisplayWindowIF) dispWinList.get(i);
                for (int j = 0; j < dispThemeList.size(); j++)
                {
                    DisplayTheme displayTheme = (DisplayTheme) dispThemeList.get(j);
                    displayTheme.turnLayerOf(aGisEvent.getGisLayer(), displayWindowIF);
                }
            }
        }

    }

    public BufferedImage getBufferedImage(String filename, Component comp)
    {
        Image image = comp.getToolkit().getImage(filename);
        MediaTracker tracker = new MediaTracker(comp);
        tracker.addImage(image, 0);
        try
        {
            // Blocks until the image has loaded. An interrupted wait is ignored.
            tracker.waitForAll();
        }
        catch (InterruptedException ie)
        {
        }
        // An image that failed to load, or is not loaded when the wait is interrupted, has no
        // size; then there is no image.
        if (image.getWidth(null) <= 0 || image.getHeight(null) <= 0)
        {
            return null;
        }

        // TYPE_INT_RGB has no alpha, so transparent pixels are drawn onto the default black.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.drawImage(image, 0, 0, null);
        return bufferedImage;
    }

    // UpdateLister code:

    public void addUpdateListener(UpdateListener updL)
    {
        updateListeners.add(updL);
    }

    public void removeUpdaleListener(UpdateListener updL)
    {
        updateListeners.remove(updL);
    }

    /**
     * Wraps the theme and type; type 1 is used on removal.
     */
    private void fireUpdated(int type, DisplayTheme dt)
    {
        UpdateEvent lUpdateEvent = new UpdateEvent(dt, type);
        fireUpdated(lUpdateEvent);
    }

    private void fireUpdated(UpdateEvent aUpdateEvent)
    {
        Iterator it = updateListeners.iterator();
        while (it.hasNext())
        {
            UpdateListener updL = (UpdateListener) it.next();
            updL.updated(aUpdateEvent);
        }
    }

    public void currDetailSettingUpdated(GeoBox currView)
    {
        // Type 4 carries the current view box instead of a theme.
        UpdateEvent lUppd = new UpdateEvent(currView, 4);
        fireUpdated(lUppd);
    }


    /**
     * Creates a new layer on each call and adds it as a global layer to each window already
     * registered. The inner loop gives it to every theme again for each window, and windows added
     * later do not receive it here.
     */
    public void useGivenPosLayer()
    {
        givenPosLayer = new SinglePointLayer(FileUtils.getIcoFromResource("layerCenterPos.gif"), "Angitt posisjon", "centerpos.xml", false);
        // tilpasse alle windows
        DisplayWindowIF[] lDw = listDispWindow();
        for (int i = 0; i < lDw.length; i++)
        {
            addGlobalLayer(givenPosLayer, lDw[i]);
            DisplayTheme[] gl = listDispTheme();
            for (int j = 0; j < gl.length; j++)
            {
                gl[j].setGivenPosLayer(givenPosLayer);
            }
        }
    }

    /**
     * @return Returns the doDraw.
     */
    public boolean doDraw()
    {
        return doDraw;
    }
}
