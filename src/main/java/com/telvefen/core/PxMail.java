/*
 * Sends one HTML message per sendHtmlMessage call through a JavaMail session that the constructor
 * builds once from the SMTP host.
 */
package com.telvefen.core;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through an SMTP host ("host" or "host:port")
 */
public class PxMail
{
	protected Session m_cSession;

	public PxMail(String strHost)
	{
		Properties cProps = new Properties();
		// The last colon splits off the port, so "host:587" sets mail.smtp.port to "587" and the
		// host to "host"; without a colon no port property is set.
		int iColon = strHost.lastIndexOf(':');
		if (-1 != iColon) {
			cProps.put("mail.smtp.port", strHost.substring(iColon + 1));
			strHost = strHost.substring(0, iColon);
		}
		cProps.put("mail.smtp.host", strHost);
		m_cSession = Session.getInstance(cProps);
	}

	/**
	 * @param strTo recipients, comma separated
	 */
	public void sendHtmlMessage(String strTo, String strFrom, String strSubject, String strHtml)
		throws Exception
	{
		MimeMessage cMessage = new MimeMessage(m_cSession);
		cMessage.setFrom(new InternetAddress(strFrom));
		cMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(strTo));
		cMessage.setSubject(strSubject);
		cMessage.setContent(strHtml, "text/html; charset=UTF-8");
		Transport.send(cMessage);
	}
}
