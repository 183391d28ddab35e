package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The site's activity log: one timestamped line of comma separated values per event, its code
 * first (ORS a sale, OIT a sold item, OTR an order transmitted)
 */
public class PxLogEntry extends PxDBEntity
{
	/**
	 * Add a line to the log, stamped with the current time
	 */
	public static void newLogEntry(Connection con, String strEntry) throws SQLException
	{
		PreparedStatement stmt = con.prepareStatement("insert into PxLogEntry (LogTime,LogText) values (?,?)");
		try
		{
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setString(2, strEntry);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}
}
