package no.welraria.hrs.sar.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * J27: operation ids (location, year, running number from the id file; exercise and remote
 * locations moved to their own numbers) and object ids.
 */
public class IDGeneratorTest {

    @Test
    public void operationAndObjectIds() throws Exception {
        String lYear = "" + Calendar.getInstance().get(Calendar.YEAR);
        String lFirst = IDGenerator.createOperationID(1, false);
        String lNext = IDGenerator.createOperationID(1, false);
        assertTrue(lFirst.matches("001" + lYear + "\\d{10}"));
        assertEquals(Long.parseLong(lFirst.substring(7)) + 1, Long.parseLong(lNext.substring(7)));
        assertTrue(IDGenerator.createOperationID(1, true).startsWith("005" + lYear));
        assertTrue(IDGenerator.createOperationID(3, false).startsWith("004" + lYear));

        String lObject = IDGenerator.createObjectID();
        assertTrue(lObject.matches("0010000\\d{10}"));
        assertEquals(Long.parseLong(lObject) + 1, Long.parseLong(IDGenerator.createObjectID()));
        assertTrue(IDGenerator.createReservedObjectID().matches("\\d{17}"));
    }
}
