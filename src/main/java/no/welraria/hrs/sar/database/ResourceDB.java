/*
 * Runs stored procedures on a connection supplied by the caller, which the helpers neither commit
 * nor close; each helper closes only its own CallableStatement. setETA binds by position, prints
 * the update count and only prints a failure. setActDeact binds by name, prints the execute result
 * and rethrows any failure as a RuntimeException.
 */
package no.welraria.hrs.sar.database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Updates resource data through stored procedures.
 *
 */

public class ResourceDB {

	public static void setETA( String operationId,
														 String resourceId,
														 Date aEta,
														 Connection aConn ) {
		CallableStatement cs = null;

		try {
			// Placeholders are bound out of textual order: 1 is the timestamp, 2 the operation id
			// and 3 the resource id.
			cs = aConn.prepareCall( "{call SetETA(?, ?, ?)}" );
			// Bind in-parameters
			cs.setString( 2, operationId );
			cs.setString( 3, resourceId );
			// A timestamp keeps the time of day of aEta.
			java.sql.Timestamp lDat = new java.sql.Timestamp( aEta.getTime() );
			cs.setTimestamp( 1, lDat );

			// Execute
			int result = cs.executeUpdate();

			System.out.print( "" + result );
		} catch ( SQLException e ) {
			e.printStackTrace();
		} finally {
			if ( cs != null ) {
				try {
					cs.close();
				} catch ( SQLException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void setActDeact( String operationId,
																	String resourceId,
																	Date aTime,
																	Connection aConn ) {
		CallableStatement cs = null;

		try {

			// Parameters are bound by the names operationId, resId and time, so these must match
			// the procedure's parameter names.
			cs =
					aConn.prepareCall( "{call ActDeact (?, ?, ?)}" );

			//Bind in-parameters
			cs.setString( "operationId", operationId);
			cs.setString( "resId", resourceId);
			// As with setETA, the time of day of aTime reaches the procedure.
			java.sql.Timestamp lDat = new java.sql.Timestamp( aTime.getTime() );
			cs.setTimestamp( "time", lDat);

			// Execute
			boolean result = cs.execute();

			System.out.print( "" + result );


		} catch ( SQLException e ) {
			throw new RuntimeException( "ActDeact failed", e );
		} finally {
			if ( cs != null ) {
				try {
					cs.close();
				} catch ( SQLException e ) {
					e.printStackTrace();
				}
			}
		}


	}
}
