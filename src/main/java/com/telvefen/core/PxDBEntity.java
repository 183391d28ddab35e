package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Base of the database entities
 */
public class PxDBEntity
{
	/** the site key's cipher, for encrypted columns */
	public static PxCrypto sm_crypt;
	/** which entities encrypt their fields: 1 card, 2 address, 4 user, 8 order */
	public static long sm_liFlags;

	protected static Random sm_cRandom = new Random();

	protected Connection m_con;

	public PxDBEntity()
	{
	}

	public PxDBEntity(Connection con)
	{
		m_con = con;
	}

	public PxDBEntity(PxDBEntity cOther)
	{
		m_con = cOther.m_con;
	}

	/**
	 * Makes the ids of new rows: genId proposes one, exists checks it and createId inserts it
	 */
	public static abstract class HashedIdentityCreator
	{
		public abstract boolean exists(Connection con, String strId) throws SQLException;
		public abstract String genId(String strSalt);
		public abstract void createId(Connection con, String strId) throws Exception;
	}

	/**
	 * @return true if the table has a row with that id
	 */
	public static boolean exists(Connection con, String strTable, String strIdColumn, String strId)
		throws SQLException
	{
		PreparedStatement cQuery = con.prepareStatement(
			"select " + strIdColumn + " from " + strTable + " where " + strIdColumn + "=?");
		try {
			cQuery.setString(1, strId);
			ResultSet cResults = cQuery.executeQuery();
			try {
				return cResults.next();
			} finally {
				cResults.close();
			}
		} finally {
			cQuery.close();
		}
	}

	/**
	 * Ask the creator for ids until one does not exist, then have it create that one
	 */
	public static void nextId(Connection con, String strTable, HashedIdentityCreator creator)
		throws Exception
	{
		for (int iTry=0; iTry<100; ++iTry) {
			String strId = creator.genId(Long.toString(sm_cRandom.nextLong()) + iTry);
			if (!creator.exists(con, strId)) {
				creator.createId(con, strId);
				return;
			}
		}
		throw new SQLException("Unable to make a new id for " + strTable);
	}
}
