/*
 * Command handler that uses the PxCrypto object stored as the application property
 * "telvefen.site.key.binary". It encrypts request parameter T, decrypts parameter C, or encrypts
 * the bytes unarmored from T, and prints each resulting string to the response.
 */
package com.telvefen.demo;

import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxCrypto;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxWebContext;

import java.sql.Connection;

import javax.servlet.ServletContext;

public class PxSiteSecurityHandler extends PxCommandHandler
{
    /* *********** PUBLIC  ****************************************** */

    public PxSiteSecurityHandler (ServletContext ctx,
				  PxWebContext pxCtx,
				  Connection con,
				  PxImageSupport cImageSupport)
	throws Exception{
	super(ctx, pxCtx, con, cImageSupport );
    }


    public void onEncrypt ()
	throws Exception {
	String strText = getStrParam("T");
	PxCrypto cCrypto = (PxCrypto)
	    m_con.getAppPropertyObject ("telvefen.site.key.binary");
	m_con.printString (cCrypto.Encrypt(strText));
    }

    public void onDecrypt ()
	throws Exception {
	String strCipher = getStrParam("C");
	PxCrypto cCrypto = (PxCrypto)
	    m_con.getAppPropertyObject ("telvefen.site.key.binary");
	m_con.printString (cCrypto.Decrypt(strCipher));
    }

    public void onEncryptBytes ()
	throws Exception {
	String strText = getStrParam("T");
	PxCrypto cCrypto = (PxCrypto)
	    m_con.getAppPropertyObject ("telvefen.site.key.binary");
	// T is unarmored into bytes first, so the byte-array overload of Encrypt is used rather than
	// the string one.
	byte [] ab = PxCrypto.UnarmorBytes(strText);
	m_con.printString (cCrypto.Encrypt(ab));
    }

}
