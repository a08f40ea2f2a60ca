/*
 * Opens JDBC connections from Props settings. createConnection returns null when sara.database.url
 * is unset or empty, and otherwise turns auto-commit off. getReportConnection falls back to a
 * default report URL and keeps the driver's auto-commit setting.
 */
package no.welraria.hrs.sar.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import no.welraria.tools.Props;

/**
 * A factory that gives us database connections
 *
 */
public class DBConFactory {


    public static Connection createConnection() throws SQLException, ClassNotFoundException {

        String url = Props.getProperty("sara.database.url");

        Connection lCon = null;

        if (url != null && url.length() > 0) {

            String driver = Props.getProperty("sara.database.driver");

            if (driver == null) driver = "COM.ibm.db2.jdbc.app.DB2Driver";
            Class.forName(driver);

            // A non-empty sara.database.auth selects user and password login; an empty value
            // connects with the URL alone.
            if (Props.getProperty("sara.database.auth").length() > 0) {
                lCon = DriverManager.getConnection(url, Props.getProperty("sara.database.auth"), Props.getProperty("sara.database.password"));
            } else {
                lCon = DriverManager.getConnection(url);
            }
            lCon.setAutoCommit(false);
        }

        return lCon;
    }

    public static Connection getReportConnection() throws SQLException, ClassNotFoundException {
        String url = Props.getProperty("sara.report.database.url", "jdbc:db2://reportdb.example:50000/RAPPDB");
        Connection lCon = null;

        // The fallback driver here differs from the one createConnection uses.
        String driver = Props.getProperty("sara.database.driver", "com.ibm.db2.jcc.DB2Driver");

        Class.forName(driver);

        if (Props.getProperty("sara.database.auth").length() > 0) {
            lCon = DriverManager.getConnection(url, Props.getProperty("sara.database.auth"), Props.getProperty("sara.database.password"));
        } else {
            lCon = DriverManager.getConnection(url);
        }

        return lCon;
    }

}
