/*
 * Before each test the tables are cleared and three operations, A, B and C, are stored through the
 * server's Logger. The tests then read FACT, FACTSET and FACTCOMBO with raw SQL through
 * TestDb.rows, which gives each row as its column values joined by '|'. Add (65546), update
 * (65547) and delete (65548) messages are sent to the same Logger, and the rows they leave are
 * compared with literal lists. The search tests go through DBController.search, and the helper at
 * the end turns the result into a sorted string of ids or into its error text. Property toggles
 * are reloaded into Props and restored in finally blocks.
 */
package no.welraria.hrs.sar.database;

import static no.welraria.hrs.sar.database.TestDb.op;
import static no.welraria.hrs.sar.database.TestDb.rows;
import static no.welraria.hrs.sar.database.TestDb.send;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.welraria.tools.Props;
import no.welraria.tools.Quadruple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rules the database code rests on: the rows of each fact type when an operation is stored and
 * changed, delete of a fact or resource versus finish of an operation, and the SQL of the search
 * for each relation word.
 */
public class DbRulesTest extends TestDb {

    /**
     * Expected search results such as A + B + C are built from the sorted ids, so they rely on
     * these three ids sorting in this order.
     */
    private static final String A = op(11), B = op(12), C = op(13);
    /**
     * Asking whether DATETIMEVAL is null gives TRUE or FALSE instead of a timestamp, so the
     * expected rows do not depend on the clock.
     */
    private static final String FACT = "select FACTID, STRVAL, INTVAL, FLOATVAL, FLOATVAL2, DATETIMEVAL is null, PRACTICE from FACT ";

    /**
     * A fresh Logger for each test, used as the message sink by TestDb.send.
     */
    private Logger logger;

    @Before
    public void start() throws Exception {
        // Clearing first keeps rows from an earlier test out of the counts and searches.
        TestDb.clear();
        logger = new Logger();
        send(logger, 65565, A, "ALL", TestDb.operation(A, 1, "Havbris", 3));
        send(logger, 65565, B, "ALL", TestDb.operation(B, 1, "Sjøstjerne", 7));
        // C is at location 2 and gets NaN as the last value. The searches expect C to be the only
        // operation without a value for number fact 1001, and the exercise check expects all of
        // its rows to be marked as practice.
        send(logger, 65565, C, "ALL", TestDb.operation(C, 2, "Kvitøy", Double.NaN));
    }

    @After
    public void stop() {
        // Deletes the log files the Logger wrote for the three ids, so the next start() begins
        // with fresh logs.
        TestDb.removeLogs(new String[] {A, B, C});
    }

    @Test
    public void eachFactTypeHasItsRows() throws Exception {
        // Twelve rows for A. A list fact has one row per element, with INTVAL as its index: 1003
        // has Radio at 0 and VHF at 1, and the area 1006 has two points. A position (15) keeps
        // latitude and longitude in FLOATVAL and FLOATVAL2. A choice (1002) stores the chosen text
        // and its index, Fly at 1. Only fact 3 has a date.
        assertEquals(Arrays.asList(
                "00000000000000000|" + TestDb.YEAR + "-S-0011|null|null|null|TRUE|0",
                "00000000000000003|null|null|null|null|FALSE|0",
                "00000000000000009|null|null|null|null|TRUE|0",
                "00000000000000015|null|null|59.5|5.25|TRUE|0",
                "00000000000001001|null|null|3.0|null|TRUE|0",
                "00000000000001002|Fly|1|null|null|TRUE|0",
                "00000000000001003|Radio|0|null|null|TRUE|0",
                "00000000000001003|VHF|1|null|null|TRUE|0",
                "00000000000001004|Motorstopp ved Havbris|null|null|null|TRUE|0",
                "00000000000001005|Havbris|null|null|null|TRUE|0",
                "00000000000001006|Område|0|59.1|4.8|TRUE|0",
                "00000000000001006|Område|1|59.2|4.9|TRUE|0"),
                rows(FACT + "where ID='" + A + "' order by FACTID, INTVAL"));
        // Rows with ID '*' form the choice list shared by every operation. Fly is index 1, which
        // matches the INTVAL of fact 1002 above.
        assertEquals(Arrays.asList("*|0|Båt", "*|1|Fly"), rows("select ID, IDX, STRVAL from FACTCOMBO order by IDX"));
        // FACTSET gives the type of each fact id. The change test below sends the same numbers: 0
        // for a number, 1 for a date, 2 for a string, 3 for a choice, 4 for a list, 5 for a
        // position, 6 for an area and 7 for a text.
        assertEquals(Arrays.asList("00000000000000000|2", "00000000000000003|1", "00000000000000009|1", "00000000000000015|5",
                "00000000000001001|0", "00000000000001002|3", "00000000000001003|4", "00000000000001004|7",
                "00000000000001005|2", "00000000000001006|6"), rows("select FACTID, FACTTYPE from FACTSET order by FACTID"));
        // an exercise marks every row; only the facts set at creation are modified
        assertEquals(Arrays.asList("1|12"), rows("select distinct PRACTICE, count(*) from FACT where ID='" + C + "' group by PRACTICE"));
        // Only facts 0, 3 and 9 have MODIFIED set right after creation.
        assertEquals(Arrays.asList("00000000000000000", "00000000000000003", "00000000000000009"),
                rows("select FACTID from FACT where ID='" + A + "' and MODIFIED is not null order by FACTID"));
    }

    @Test
    public void aLongLabelIsCutToTheColumnWidth() throws Exception {
        // TestDb.fact labels this fact F01007. That label is swapped for the 26-character "Maks
        // tid på stedet (timer)", which must be stored cut to its first 20 characters.
        send(logger, 65546, A, "ALL", "<add datetime_data=\"" + TestDb.T + "\"><add_to_op id=\"" + A + "\">"
                + TestDb.fact("00000000000001007", "<str_fact value=\"\"/>").replace("F01007", "Maks tid på stedet (timer)") + "</add_to_op></add>");
        assertEquals(Arrays.asList("Maks tid på stedet ("), rows("select LABEL from FACTSET where FACTID='00000000000001007'"));
    }

    @Test
    public void changesRewriteTheRowsOfEachType() throws Exception {
        // Each change() call sends one update for a fact of A, giving the fact number, its type,
        // the field being changed and the old and new content. The combined result is checked once
        // after all of them.
        change(1001, 0, "", "<num_data format=\"double\" num_val=\"3\"/>", "<num_data format=\"double\" num_val=\"4.1\"/>");
        // Sending an empty date clears DATETIMEVAL, so fact 3 turns from FALSE to TRUE in the
        // check below.
        change(3, 1, "", "<datetime_data date_val=\"" + TestDb.T + "\"/>", "<datetime_data date_val=\"\"/>");
        change(1005, 2, "", "<string_data string_val=\"Havbris\"/>", "<string_data string_val=\"Havbris II\"/>");
        // The selected index goes from 1 to 0, so the stored choice becomes Båt, the shared item
        // at index 0.
        change(1002, 3, "selected", "<FROM int_val=\"1\"/>", "<TO int_val=\"0\"/>");
        // newItem adds Helikopter to A's own choice list at IDX 2. It leaves the selected value at
        // Båt|0, as the row check shows.
        change(1002, 3, "newItem", "<string_data string_val=\"Fly\"/>", "<string_data string_val=\"Helikopter\"/>");
        change(1003, 4, "", "<list_data/>", "<list_data><list_el>Nødpeiler</list_el></list_data>");
        change(15, 5, "", "<loc_data lat_val=\"59.5\" long_val=\"5.25\"/>", "<loc_data lat_val=\"60.05\" long_val=\"4.45\"/>");
        // Empty position content leaves the coordinates from the previous change, 60.05 and 4.45,
        // in place.
        change(15, 5, "", "<loc_data lat_val=\"60.05\" long_val=\"4.45\"/>", "<loc_data/>");   // time or type only: kept
        // A rename of the area together with a new point list replaces both old rows with one row,
        // Nytt|0|61.05|3.15.
        change(1006, 6, "newListAndName", "<list_data string_val=\"Område\"/>",
                "<list_data string_val=\"Nytt\"><loc_el lat=\"61.05\" long=\"3.15\"/></list_data>");
        change(1004, 7, "", "<string_data string_val=\"\"/>", "<string_data string_val=\"Driver mot land\"/>");
        assertEquals(Arrays.asList(
                "00000000000000003|null|null|null|null|TRUE|0",
                "00000000000000015|null|null|60.05|4.45|TRUE|0",
                "00000000000001001|null|null|4.1|null|TRUE|0",
                "00000000000001002|Båt|0|null|null|TRUE|0",
                "00000000000001003|Nødpeiler|0|null|null|TRUE|0",
                "00000000000001004|Driver mot land|null|null|null|TRUE|0",
                "00000000000001005|Havbris II|null|null|null|TRUE|0",
                "00000000000001006|Nytt|0|61.05|3.15|TRUE|0"),
                rows(FACT + "where ID='" + A + "' and FACTID not in ('00000000000000000', '00000000000000009') order by FACTID, INTVAL"));
        // a free-text choice is added to the operation's own list, after the shared choices
        assertEquals(Arrays.asList(A + "|2|Helikopter"), rows("select ID, IDX, STRVAL from FACTCOMBO where ID<>'*'"));
        // A now has 10 rows, because 1003 and 1006 dropped from two rows to one. The 8 rows
        // checked above plus facts 0 and 9, which were set at creation, are all marked modified.
        assertEquals(Arrays.asList("10"), rows("select count(*) from FACT where ID='" + A + "' and MODIFIED is not null"));
    }

    @Test
    public void newOperationTypeFactsAreCommitted() throws Exception {
        // The facts that come with a new operation type (65552) must be stored, giving exactly one
        // row for fact 80001.
        send(logger, 65552, A, "ALL", "<new_op_type datetime_data=\"" + TestDb.T + "\" id=\"" + A + "\" newOpType=\"Ambulanse\">"
                + TestDb.fact("00000000000080001", "<text_fact value=\"\"/>") + "</new_op_type>");
        assertEquals(1, rows("select * from FACT where ID='" + A + "' and FACTID='00000000000080001'").size());
    }

    @Test
    public void deleteRemovesRowsWhileFinishKeepsThem() throws Exception {
        // A resource inside an operation is stored under the id operation + '.' + resource, and
        // its facts get the operation as OWNER.
        String lRes = A + ".00120260000060001";
        send(logger, 65546, A, "ALL", "<add datetime_data=\"" + TestDb.T + "\"><add_to_op id=\"" + A + "\"><resource id=\"00120260000060001\">"
                + TestDb.fact("00000000000000005", "<str_fact value=\"Alarmert\"/>")
                + TestDb.fact("00000000000000004", "<date_fact value=\"" + TestDb.T + "\"/>") + "</resource></add_to_op></add>");
        assertEquals(Arrays.asList("00000000000000004|" + A, "00000000000000005|" + A),
                rows("select FACTID, OWNER from FACT where ID='" + lRes + "' order by FACTID"));
        // Deleting one fact of the resource (type 1, a date) removes only that fact's row.
        send(logger, 65548, lRes + ".00000000000000004", "ALL", TestDb.delete(lRes + ".00000000000000004", 1));
        assertEquals(Arrays.asList("00000000000000005"), rows("select FACTID from FACT where ID='" + lRes + "'"));
        send(logger, 65548, lRes, "ALL", TestDb.delete(lRes, 99));
        // With field="0" the list fact 1003 keeps both its rows. The following delete with an
        // empty field removes the whole fact.
        send(logger, 65548, A + ".00000000000001003", "ALL", TestDb.delete(A + ".00000000000001003", 4).replace("field=\"\"", "field=\"0\""));
        assertEquals(Arrays.asList("Radio", "VHF"), rows("select STRVAL from FACT where FACTID='00000000000001003' and ID='" + A + "' order by INTVAL"));
        send(logger, 65548, A + ".00000000000001003", "ALL", TestDb.delete(A + ".00000000000001003", 4));
        assertEquals(0, rows("select * from FACT where ID='" + lRes + "' or FACTID='00000000000001003' and ID='" + A + "'").size());
        // 12 rows minus the two rows of list fact 1003 leaves 10; the resource rows are counted
        // under their own id, not A's.
        assertEquals(Arrays.asList("10"), rows("select count(*) from FACT where ID='" + A + "'"));

        // Deleting the operation itself (type -1) finishes it instead. All 10 rows stay, and only
        // fact 9 of A gets a date, while B's fact 9 stays empty.
        send(logger, 65548, A, "ALL", TestDb.delete(A, -1));
        assertEquals(Arrays.asList("10"), rows("select count(*) from FACT where ID='" + A + "'"));
        assertEquals(Arrays.asList("FALSE"), rows("select DATETIMEVAL is null from FACT where ID='" + A + "' and FACTID='00000000000000009'"));
        assertEquals(Arrays.asList("TRUE"), rows("select DATETIMEVAL is null from FACT where ID='" + B + "' and FACTID='00000000000000009'"));
    }

    /** A track added to an operation is registered as a track, not taken for an area. */
    @Test
    public void trackIsAddedAsATrack() throws Exception {
        // The track is sent to an operation in the same way an area would be, but FACTSET must
        // record type 8 for it, not the area type 6.
        send(logger, 65546, A, "ALL", "<add datetime_data=\"" + TestDb.T + "\"><add_to_op id=\"" + A + "\">"
                + TestDb.fact("00000000000001007", "<track_fact name=\"Spor\"><position_occurrence lat=\"59.1\" long=\"4.8\"/></track_fact>")
                + "</add_to_op></add>");
        assertEquals(Arrays.asList("8"), rows("select FACTTYPE from FACTSET where FACTID='00000000000001007'"));
    }

    @Test
    public void searchTranslatesEachRelationWord() throws Exception {
        // Gives B a message, so that the MSGVAL case below has text to search.
        send(logger, 65546, B, "ALL", TestDb.message(B, "00100000000070001", "Skøyta har tauet inn båten"));
        String lName = "00000000000001005", lNum = "00000000000001001", lText = "00000000000001004";
        // One day after TestDb.T, formatted dd.MM.yyyy. Every creation date in fact 3 is then at
        // most this value and none is at least it.
        String lTomorrow = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(TestDb.T + 86400000L));
        // Each case is {field, relation word, value, expected}, where expected is the sorted
        // concatenation of matching ids or the error text. For example, name "er større enn eller
        // lik" "L" keeps only Sjøstjerne, so it gives B. A's fact 0 is YEAR-S-0011, so "slutter
        // med" 0012 finds only B.
        Object[][] lCases = {
            {lName, "er", "Havbris", A}, {lName, "er ikke", "Havbris", B + C}, {lName, "høres ut som", "Kvitøy", C},
            {lName, "er større enn eller lik", "L", B}, {lName, "er mindre enn eller lik", "L", A + C},
            {lName, "inneholder", "stjern", B}, {lName, "inneholder ikke", "stjern", A + C},
            {lName, "begynner med", "Hav", A}, {lName, "slutter med", "øy", C}, {lName, "er definert", "", A + B + C},
            {lName, "ligner", "x", "Relasjon 'ligner' kan ikke brukes på tekst, liste eller valg felt."},
            {lText, "høres ut som", "ved Sjø", B}, {"00000000000001002", "er", "Fly", A + B + C},
            {"00000000000000000", "slutter med", "0012", B},
            {lNum, "er", "7", B}, {lNum, "er ikke", "7", A}, {lNum, "er større enn eller lik", "4", B},
            {lNum, "er mindre enn eller lik", "4", A}, {lNum, "inneholder", "3", A}, {lNum, "inneholder ikke", "3", B},
            {lNum, "er", "", C}, {lNum, "er", "tre", "tre er ikke et gyldig tall"},
            {lNum, "ligner", "3", "Relasjon 'ligner' kan ikke brukes på numeriske og tidspunkt felt."},
            {"00000000000000003", "er mindre enn eller lik", lTomorrow, A + B + C},
            {"00000000000000003", "er større enn eller lik", lTomorrow, ""},
            {"00000000000000003", "er", "i går", "Ugyldig dato/tid angitt."},
            {"latitude", "er større enn eller lik", "595000000", A + B + C}, {"longitude", "er større enn eller lik", "53000000", ""},
            {"MSGVAL", "inneholder", "tauet", B}, {"99999999999999999", "er", "x", "Faktapunkt ikke funnet i database."}};
        DBController lDb = new DBController();
        for (int i = 0; i < lCases.length; i++) {
            Object[] c = lCases[i];
            // The fourth Quadruple element is 3 for the message text and 0 for operation facts.
            // The order test below uses 1 for resource facts.
            String lType = "MSGVAL".equals(c[0]) ? "3" : "0";
            // The case itself is the assertion message, so a failure shows which row broke.
            assertEquals(Arrays.toString(c), c[3], search(lDb, true, new Quadruple(c[0], c[1], c[2], lType)));
        }
        // and / or of two relations
        Quadruple lBig = new Quadruple(lNum, "er større enn eller lik", "4", "0");
        Quadruple lHav = new Quadruple(lName, "begynner med", "Hav", "0");
        // With "and" no operation passes both criteria: B has 7 but is not named Hav, and A is
        // named Hav but has 3. With "or" the result is A and B.
        assertEquals("", search(lDb, true, lBig, lHav));
        assertEquals(A + B, search(lDb, false, lBig, lHav));
        // text relations may ignore case
        System.setProperty("sara.dbsearch.case-insensitive", "true");
        Props.reload();
        try {
            assertEquals(A, search(lDb, true, new Quadruple(lName, "er", "HAVBRIS", "0")));
        } finally {
            System.clearProperty("sara.dbsearch.case-insensitive");
            Props.reload();
        }
    }

    /** 65555: a resource fact before an operation fact in the criteria finds the same as after it, and so do two resource facts. */
    @Test
    public void searchHitsDoNotDependOnTheOrderOfTheCriteria() throws Exception {
        send(logger, 65546, A, "ALL", "<add datetime_data=\"" + TestDb.T + "\"><add_to_op id=\"" + A + "\"><resource id=\"00120260000060001\">"
                + TestDb.fact("00000000000000005", "<str_fact value=\"Alarmert\"/>")
                + TestDb.fact("00000000000000004", "<date_fact value=\"" + TestDb.T + "\"/>") + "</resource></add_to_op></add>");
        // A resource fact (type 1), which only the resource added to A above has.
        Quadruple lRes = new Quadruple("00000000000000005", "er", "Alarmert", "1");
        Quadruple lHav = new Quadruple("00000000000001005", "begynner med", "Hav", "0");
        DBController lDb = new DBController();
        assertEquals(A, search(lDb, true, lHav, lRes));
        assertEquals(A, search(lDb, true, lRes, lHav));
        // Even with two resource facts ahead of the operation fact, A is still the single hit.
        assertEquals(A, search(lDb, true, lRes, lHav, new Quadruple("00000000000000004", "er definert", "", "1")));
    }

    private void change(int aFact, int aType, String aField, String aFrom, String aTo) throws Exception {
        // The fact number is padded to the 17-digit id, so 1001 becomes 00000000000001001.
        send(logger, 65547, A, "ALL", TestDb.update(A, String.format("%017d", Integer.valueOf(aFact)), aType, aField, aFrom, aTo));
    }

    /** The ids found, in id order, or the error message. */
    private static String search(DBController aDb, boolean anAnd, Quadruple... aRels) {
        // The search always lists field 0 and passes the relations as a raw ArrayList, with anAnd
        // choosing between and and or.
        Document lDoc = aDb.search(new String[] {"00000000000000000"}, new ArrayList(Arrays.asList(aRels)), anAnd);
        Element lRoot = lDoc.getDocumentElement();
        // A non-empty error attribute means the search was refused, and its text is returned
        // instead of ids.
        if (lRoot.getAttribute("error").length() > 0) {
            return lRoot.getAttribute("error");
        }
        List<String> lIds = new ArrayList<String>();
        NodeList lRes = lRoot.getElementsByTagName("result");
        for (int i = 0; i < lRes.getLength(); i++) {
            lIds.add(((Element) lRes.item(i)).getAttribute("dn"));
        }
        // Sorting makes the result independent of the order in which the database returns its
        // hits.
        java.util.Collections.sort(lIds);
        StringBuffer lOut = new StringBuffer();
        for (String lId : lIds) {
            lOut.append(lId);
        }
        return lOut.toString();
    }
}
