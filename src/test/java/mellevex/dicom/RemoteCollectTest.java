/*
 * Tests that a device set up as db-only can make a DVD image of a study whose objects are held
 * only by a hub running as a separate process. startHub empties the hub's folder, writes its
 * settings and database, starts it as a child JVM and waits until its port accepts connections.
 * collectsFromHub points the device at that port and starts a media session. It then checks the
 * image, the session log, the hub's own session parameters, and that deleting the session also
 * removes the hub's copy. The hub process is destroyed in a finally block, so a failed assertion
 * does not leave it running.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A db-only device that makes a medium of a study that a hub owns; the hub is the stand-in web
 * application of stubs/, in a process of its own.
 */
class RemoteCollectTest
{
    static final File HUB = new File("target/hub").getAbsoluteFile();

    static Process startHub(int port) throws Exception
    {
	Helper.removeDirectoryRecursively(HUB.getPath());
	new File(HUB, "conf").mkdirs();
	Helper.writeTextFile(HUB + "/conf/dotcom.conf", "self=hub1\nhub1.url=http://127.0.0.1:" + port + "\n");
	// INIT makes H2 run the project's schema script each time a connection opens, so this same
	// URL, given to the hub, finds the tables already created.
	String db = "jdbc:h2:" + HUB + "/db;INIT=RUNSCRIPT FROM '"
	    + new File("src/main/resources/mellevex/imsession/schema.sql").getAbsolutePath() + "'";
	try (Connection hubDB = DriverManager.getConnection(db))
	{
	    // Only the hub gets the object files; its row has no owner, while the device's row for the
	    // same UID names hub1 as owner.
	    TestStudies.addStudy(hubDB, new File(HUB, "repository"), null, "1.2.826.8.1", "CT.1", "CT.2");
	}

	// The hub is run as a single-file source program, so it needs the compiled project classes
	// plus the H2 jar, located from where the Driver class was loaded.
	String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator
	    + Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
					       "stubs/HubApp.java");
	pb.environment().putAll(Map.of("TMP", HUB + "/tmp", "DB_URL", db, "CONF", HUB + "/conf",
				       "REPOSITORY_DATA_DICOM", HUB + "/repository"));
	Process hub = pb.redirectErrorStream(true).redirectOutput(new File(HUB, "hub.log")).start();
	// Polls up to 300 times at 100 ms, about 30 seconds; the first successful connect means the
	// hub is listening.
	for (int i = 0; i < 300; i++)
	{
	    try (Socket socket = new Socket("127.0.0.1", port))
	    {
		return hub;
	    }
	    catch (java.io.IOException e)
	    {
		Thread.sleep(100);
	    }
	}
	hub.destroy();
	throw new AssertionError("the hub did not start; see " + HUB + "/hub.log");
    }

    @Test
    void collectsFromHub() throws Exception
    {
	int port;
	// Binding port 0 lets the system pick a free port, which is released again so the hub can bind
	// it.
	try (ServerSocket free = new ServerSocket(0))
	{
	    port = free.getLocalPort();
	}
	Process hub = startHub(port);
	try
	{
	    TestStudies.clearTmp();
	    TestStudies.writeConf("dotcom.conf", "self=dev1\ndev1.dbonly=true\nhub1.url=http://127.0.0.1:" + port + "\n");
	    // The device's row comes without a repository, so the objects can only reach the image
	    // through hub1.
	    TestStudies.addStudy(IMEnv.getDB(), null, "hub1", "1.2.826.8.1", "CT.1", "CT.2");

	    DicomMediaSession session = TestStudies.make(
		new DicomMediaCreator("carol", TestStudies.uids("1.2.826.8.1"), "DVD", "Uncompressed", false, false));
	    assertTrue(session.getResult().isOK());
	    String files = TestStudies.run("isoinfo", "-J", "-i", session.getISOFile().getPath(), "-f");
	    // isoinfo -J -f lists every path in the image; the study's two objects must appear as
	    // O0000001 and O0000002 under ST000001.
	    assertTrue(files.contains("/ST000001/O0000001") && files.contains("/ST000001/O0000002"), files);
	    assertTrue(DicomMediaSession.rmiGetLog(null, session.getId()).contains("hub1: Start preparing study: 1.2.826.8.1"));

	    // the hub's session knows it serves dev1
	    File hubSession = new File(HUB, "tmp/mediasession_" + session.getId());
	    IMProperties params = new IMProperties();
	    params.recRead(hubSession + "/sessionparams");
	    assertEquals("true", params.getProperty("Remote"));
	    assertEquals("dev1", params.getProperty("Server"));
	    session.delete("carol");
	    assertFalse(hubSession.exists());
	    assertFalse(session.doesSessionExist());
	}
	finally
	{
	    hub.destroy();
	}
    }
}
