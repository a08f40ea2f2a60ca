package no.welraria.hrs.sar.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import no.welraria.hrs.sar.tools.Const;
import no.welraria.tools.Log;

/**
 * Position generator: reads the routes in Const.ROUTE_DIR (the server home's posGenerator
 * folder) and gives their points, one every ten seconds and from the start again after the last,
 * to the receiver as new positions of location facts. A route file is named after the item name
 * of its location fact with ".txt" added (e.g. "op7.12.txt") and holds one "latitude longitude"
 * pair in decimal degrees a line; empty lines and lines starting with '#' are skipped.
 */
public class RouteReceiverSender {
    private static final long STEP_MILLIS = 10000;

    private PositionUpdateReceiver receiver;
    private Map<String, List<float[]>> routes = new HashMap<String, List<float[]>>();
    private Map<String, Integer> nextPoint = new HashMap<String, Integer>();

    /**
     * Without a route folder or routes no timer is started.
     */
    public RouteReceiverSender(PositionUpdateReceiver aReceiver) throws IOException {
        receiver = aReceiver;
        // listFiles gives null when the folder is missing or is not a directory.
        File[] lFiles = new File(Const.ROUTE_DIR).listFiles();
        if (lFiles == null) {
            return;
        }
        for (File lFile : lFiles) {
            if (!lFile.isFile() || !lFile.getName().endsWith(".txt")) {
                continue;
            }
            List<float[]> lRoute = new ArrayList<float[]>();
            // An unreadable file throws IOException out of the constructor, so no routes start at
            // all.
            for (String lLine : Files.readAllLines(lFile.toPath(), StandardCharsets.UTF_8)) {
                lLine = lLine.trim();
                if (lLine.length() == 0 || lLine.startsWith("#")) {
                    continue;
                }
                // Point, semicolon, comma and white space all separate the two numbers. Decimals
                // must therefore use a point, as in "59.91 10.75".
                String[] lParts = lLine.split("[\\s;,]+");
                try {
                    lRoute.add(new float[] { Float.parseFloat(lParts[0]), Float.parseFloat(lParts[1]) });
                } catch (RuntimeException e) {
                    Log.warning("Ugyldig posisjon i rute " + lFile.getName() + ": " + lLine);
                }
            }
            if (lRoute.size() > 0) {
                // Removes ".txt", so "op7.12.txt" gives the fact id "op7.12".
                String lFactId = lFile.getName().substring(0, lFile.getName().length() - 4);
                routes.put(lFactId, lRoute);
                nextPoint.put(lFactId, Integer.valueOf(0));
            }
        }
        if (routes.size() > 0) {
            // A daemon thread, so it does not keep the JVM running. The first positions are sent
            // at once (delay 0).
            Timer lTimer = new Timer("RouteSender", true);
            lTimer.schedule(new TimerTask() {
                public void run() {
                    sendNextPositions();
                }
            }, 0, STEP_MILLIS);
        }
    }

    private void sendNextPositions() {
        for (Map.Entry<String, List<float[]>> lEntry : routes.entrySet()) {
            List<float[]> lRoute = lEntry.getValue();
            int lIndex = nextPoint.get(lEntry.getKey()).intValue();
            float[] lPoint = lRoute.get(lIndex);
            // Wraps around after the last point. For a route of three points the indexes go 0, 1,
            // 2, 0, ...
            nextPoint.put(lEntry.getKey(), Integer.valueOf((lIndex + 1) % lRoute.size()));
            try {
                // A failing receiver is only logged. An exception escaping run() would end the
                // Timer thread and every route with it.
                receiver.positionUpdated(lEntry.getKey(), lPoint[0], lPoint[1]);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }
}
