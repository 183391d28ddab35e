/*
 * Maps rows of the PxFrame table to objects. Each static lookup prepares a query, walks the result
 * set and builds each PxFrame through the protected constructor, which copies the columns of the
 * current row into public fields. The statement and result set are closed in finally blocks, so
 * they are released even when loading fails.
 */
package com.telvefen.demo;

import com.telvefen.core.PxDBEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PxFrame extends PxDBEntity {	

    protected int m_iFrameId;
    public String m_strCategory;
    public String m_strPreviewImage;
    public double m_fPrintWidth;
    public double m_fPrintHeight;
    public int m_iCanRotate;
    public int m_iProductID;

    // Return all frames
    static public Vector getFrames(   Connection oConnection)
    throws SQLException {

	PreparedStatement prepSql = null;
	ResultSet rs = null;

	try {

	    prepSql = oConnection.prepareStatement("select * from PxFrame");

	    rs = prepSql.executeQuery();

	    // Now build a vector of the result
	    Vector vFrames = new Vector();
	    // Each row becomes one PxFrame holding the same connection; an empty table gives an empty
	    // vector, not null.
	    while (rs.next()) {
		vFrames.addElement(new PxFrame(oConnection, rs));
	    }
	    return vFrames;
	} finally {
	    if (null != rs) rs.close();
	    if (null != prepSql) prepSql.close();
	}
    }

    static public PxFrame getFrameByFrameID(	Connection oConnection,
	    int iFrameID)	throws SQLException, Exception {
	    
	    PreparedStatement prepSql = null;
	    ResultSet rs = null;
	    PxFrame pFrame = null;
	    
	    try {
		
		prepSql = oConnection.prepareStatement("select * from PxFrame where FrameID=?");

		prepSql.setInt(1, iFrameID);

		rs = prepSql.executeQuery();

		// No match leaves pFrame null, which is returned; a second matching row throws, so a
		// caller gets at most one frame.
		if (rs.next()) {
		    // Load it
		    pFrame = new PxFrame(oConnection, rs);
		    if (rs.next()) {
			throw new Exception("Frame not uniquely identified by id");
		    }
		}
		
	    } finally {
		// The result set is closed before its statement, including when the duplicate check
		// throws.
		if (null != rs) rs.close();
		if (null != prepSql) prepSql.close();
	    }

	    return pFrame;
	}
	
	public int getId() { return m_iFrameId; }

	/** 
	 * Entity creation is protected so that it must go through the static
	 * management methods.
	 *
	 * @param oConnection
	 * @param rsObject
	 * @throws SQLException 
	 */
    protected PxFrame(Connection oConnection, ResultSet rsObject)
    throws SQLException {
	
	super(oConnection);

	// Columns are read by name from the row the cursor is on, so the caller must have moved it
	// there with next() first.
	m_iFrameId = rsObject.getInt("FrameID");
	m_strCategory = rsObject.getString("Category");
	m_strPreviewImage = rsObject.getString("PreviewImage");
	m_fPrintWidth = rsObject.getDouble("PrintWidth");
	m_fPrintHeight = rsObject.getDouble("PrintHeight");
	m_iCanRotate = rsObject.getInt("CanRotate");
	m_iProductID = rsObject.getInt("ProductID");
    }
}
