/*
 * Polls a list of alarm nodes on a repeating Swing timer and fires each node whose alarm time has
 * passed. Nodes are matched by getID, so adding a node replaces any entry with the same ID.
 */
package no.welraria.hrs.sar.model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Timer;

import no.welraria.tools.Props;

public class AlarmTimer {
    
    private List<AlarmNodeInterface> alarmNodeList = new ArrayList<AlarmNodeInterface>();

    
    public AlarmTimer() {      
        // The interval is sara.alarm.timeout in minutes, default 1, so a value of 5 gives 300,000
        // ms. Zero initial delay runs the first check as soon as the timer starts, and ticks run
        // on the Swing event thread.
        int lMinutes = Integer.parseInt(Props.getProperty("sara.alarm.timeout", "1")); 
        Timer lTimer = new Timer (lMinutes * 1000 * 60, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    checkAlarms();
                }
            });
        lTimer.setInitialDelay(0);
        lTimer.setRepeats(true);
        lTimer.start();
    }


    /**
     * Removes every entry with the same ID before appending, so after the call that ID appears
     * once.
     */
    public void addAlarmNode(AlarmNodeInterface aNode) {
        
        Iterator it = alarmNodeList.iterator();        
        while (it.hasNext()) {
            AlarmNodeInterface lNode = (AlarmNodeInterface)it.next();
            if (lNode.getID().equals(aNode.getID())){
                it.remove();
            }
        }       
        alarmNodeList.add(aNode);
    }

    
    public void removeAlarmNode(AlarmNodeInterface aNode) {
        Iterator it = alarmNodeList.iterator();
        while (it.hasNext()) {
            AlarmNodeInterface lNode = (AlarmNodeInterface)it.next();
            if (lNode.getID().equals(aNode.getID())){
                it.remove();
            }
        }                           
    }

    private void checkAlarms() {
        
        Calendar lNow = Calendar.getInstance();
        
        // This loop removes nothing, so a node left in the list with a past alarm time fires again
        // on every tick.
        for (ListIterator<AlarmNodeInterface> lIterator = alarmNodeList.listIterator();lIterator.hasNext(); ) {
            AlarmNodeInterface lNode = lIterator.next();
            if (lNow.after(lNode.getAlarmTime())){
                lNode.fireAlarm();
            }
        }
        return;
    }
}
