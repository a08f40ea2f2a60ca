/*
 * Holds one SQL text and prepares it lazily, caching the PreparedStatement together with its
 * connection so that repeated calls reuse it.
 */
package no.welraria.hrs.sar.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatementContainer
{
	private PreparedStatement stmt = null;

	private String sqlText;

	private Connection conn = null;
	
	StatementContainer( String sqlText)
	{
		this.sqlText = sqlText;
	}
	
	// Reuses the prepared statement unless a different connection is given
	PreparedStatement PrepareStatement ( Connection connection ) throws SQLException
	{
		// A connection that differs by equals prepares a new statement and replaces both cached
		// fields.
		if ( stmt == null || (stmt != null && conn != null && !conn.equals(connection )))
		{
			
    		stmt = connection.prepareStatement(sqlText);
    		conn = connection;
		
		}
			return stmt;
		
	}

}
