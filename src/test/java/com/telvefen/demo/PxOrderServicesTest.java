/*
 * Starts the site with the four order services polling every second, then checks that orders move
 * through their statuses without admin commands, by polling the shared in-memory database.
 * Auto-approval lets a submitted order go on to rendering, a zero retry interval retries a failed
 * transmit at once, and a zero cleanup delay removes a completed order's render folder right away.
 * Orders are built with PxOrderManagerTest's helpers.
 */
package com.telvefen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telvefen.PxTestSite;

/**
 * The four background services, running with the site on a one-second poll: orders move on
 * their own
 */
public class PxOrderServicesTest
{
	static PxTestSite sm_cSite;
	static Connection sm_cDb;
	static File sm_cLab;

	@BeforeClass
	public static void startSite() throws Exception
	{
		sm_cLab = Files.createTempDirectory("lab").toFile();
		// Every service named here must also get the pollInterval setting below, or it polls at
		// its default rate and the waits may time out.
		String strServices = "RenderOrder,TransmitOrder,FinishOrder,OrderCleanup";
		sm_cSite = PxTestSite.start("telvefen.database.url=jdbc:h2:mem:services;DB_CLOSE_DELAY=-1",
			"telvefen.site.fulfiller.LAB.folder=" + sm_cLab, "telvefen.services=" + strServices,
			"telvefen.service.RenderOrder.pollInterval=1", "telvefen.service.TransmitOrder.pollInterval=1",
			"telvefen.service.FinishOrder.pollInterval=1", "telvefen.service.OrderCleanup.pollInterval=1",
			"telvefen.service.RenderOrder.worker0.autoApproval=yes",
			"telvefen.service.TransmitOrder.worker0.retryInterval=0",
			"telvefen.service.OrderCleanup.cleanupDelay=0");
		sm_cDb = DriverManager.getConnection("jdbc:h2:mem:services", "sa", "");
	}

	@AfterClass
	public static void stopSite() throws Exception
	{
		sm_cSite.stop();
	}

	/** Waits (at most 20 s) for the order to reach the status */
	static PxOrder waitFor(String strId, int iStatus) throws Exception
	{
		// 100 tries 200 ms apart give 20 s. The assert after the loop fails with the last status
		// seen if the target never comes.
		PxOrder cOrder = null;
		for (int i=0; i<100; ++i) {
			cOrder = PxOrder.getOrderByOrderID(sm_cDb, strId);
			if (iStatus == cOrder.m_iStatus)
				break;
			Thread.sleep(200);
		}
		assertEquals(iStatus, cOrder.m_iStatus);
		return cOrder;
	}

	@Test
	public void submittedOrderGoesThrough() throws Exception
	{
		String strId = PxOrderManagerTest.newOrder(sm_cDb, 10, "SAMPLECARDP0");
		// Starting at 10, auto-approval, render and transmit must carry the order to 50 with no
		// admin call.
		PxOrder cOrder = waitFor(strId, 50);
		File cRendered = new File(cOrder.m_strRenderPath, "LAB/SAMPLECARDP0.jpg");
		assertTrue(cRendered.isFile());
		assertTrue(new File(sm_cLab, strId + "/SAMPLECARDP0.jpg").isFile());
		PxOrderManagerTest.write(new File(sm_cLab, strId + "/answer.properties"),
			"status=60\ntracking=1Z003\nshipper=UPS\n");
		waitFor(strId, 60);
		// the cleanup deletes the rendered folder of the completed order
		for (int i=0; (i<100) && cRendered.exists(); ++i)
			Thread.sleep(200);
		// The file lies in <render path>/LAB, so its grandparent is the order's render folder
		// itself.
		assertFalse(cRendered.getParentFile().getParentFile().exists());
		assertNull(PxOrder.getOrderByOrderID(sm_cDb, strId).m_strRenderPath);
	}

	@Test
	public void renderFailureKeepsItsTrace() throws Exception
	{
		// Rendering a missing page moves the order to 25 and stores the exception text on it.
		String strId = PxOrderManagerTest.newOrder(sm_cDb, 20, "NOSUCHPAGE");
		String strTrace = waitFor(strId, 25).m_strExceptionTrace;
		assertTrue(strTrace, strTrace.contains("Invalid print page ID: Print page ID: NOSUCHPAGE"));
	}

	@Test
	public void transmitFailureIsRetriedOnce() throws Exception
	{
		// ready to send, but never rendered: 45, and after the retry interval 46
		String strId = PxOrderManagerTest.newOrder(sm_cDb, 40, "SAMPLECARDP0");
		// Two failures are expected, first 45 and then 46 after the retry. The status before the
		// failures, 40, is kept as the last status.
		PxOrder cOrder = waitFor(strId, 46);
		assertEquals(40, cOrder.m_iLastStatus);
		// Splitting on the message and counting the pieces minus one gives how often it occurs,
		// one per attempt, so 2.
		assertEquals(2, cOrder.m_strExceptionTrace.split("Order is empty: ").length - 1);
		// After more than one extra poll the order must still be at 46, showing there is no third
		// attempt.
		Thread.sleep(1500);
		assertEquals(46, PxOrder.getOrderByOrderID(sm_cDb, strId).m_iStatus);
	}

	static int sessions() throws Exception
	{
		// Counts open sessions on the H2 database, one per connection.
		ResultSet cRs = sm_cDb.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS");
		cRs.next();
		return cRs.getInt(1);
	}

	@Test
	public void pollsCloseTheirConnections() throws Exception
	{
		// four polls of each service: their connections are closed again
		int nBefore = sessions();
		Thread.sleep(4000);
		int nAfter = sessions();
		// If every poll kept its connection, four services over four polls would add 16 sessions.
		// Fewer than 4 new ones allows for connections open by chance at either count.
		assertTrue(nBefore + " then " + nAfter, nAfter < nBefore + 4);
	}
}
