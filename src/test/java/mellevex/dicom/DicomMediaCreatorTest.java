/*
 * Runs the whole media making on a device set up as dev1 with two studies, then checks what it
 * leaves through DicomMediaSession. The tests cover the ISO listing and DICOMDIR of a CD, the ZIP
 * entries of a USB medium with both flags set, the error for a missing study, and deleting one
 * session of two. Each test makes its media through TestStudies.make and inspects the session it
 * returns.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Media made on a device that holds its studies, through start().
 */
class DicomMediaCreatorTest
{
    static final File REPOSITORY = new File(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"));

    @BeforeEach
    void device() throws Exception
    {
	TestStudies.clearTmp();
	// dotcom.conf names only this device and gives no device a URL.
	TestStudies.writeConf("dotcom.conf", "self=dev1\n");
	TestStudies.addStudy(IMEnv.getDB(), REPOSITORY, null, "1.2.826.7.1", "CT.1", "CT.2");
	TestStudies.addStudy(IMEnv.getDB(), REPOSITORY, null, "1.2.826.7.2", "CT.1", "SR.1");
    }

    @Test
    void makesCdOfTwoStudies() throws Exception
    {
	DicomMediaSession session = TestStudies.make(
	    new DicomMediaCreator("alice", TestStudies.uids("1.2.826.7.1", "1.2.826.7.2"), "CD", "JPEG", false, false));
	assertTrue(session.getResult().isOK());
	assertTrue(session.getFileName().endsWith(".iso"));

	String iso = session.getISOFile().getPath();
	// isoinfo -J -f lists each path in the image on its own line; the listing doubles as the
	// failure message.
	String files = TestStudies.run("isoinfo", "-J", "-i", iso, "-f");
	// the objects under names in the order the repository lists them, the report as R
	assertEquals(4, files.lines().filter(f -> f.matches("/ST00000[12]/[OR]000000[12]")).count(), files);
	assertTrue(files.contains("/ST000002/R"), files);
	// -x extracts the DICOMDIR's bytes, which hold both study UIDs as text.
	String dicomdir = TestStudies.run("isoinfo", "-J", "-i", iso, "-x", "/DICOMDIR");
	assertTrue(dicomdir.contains("1.2.826.7.1") && dicomdir.contains("1.2.826.7.2"));

	// The log is read through the call other devices use, with no context.
	assertTrue(DicomMediaSession.rmiGetLog(null, session.getId()).contains("Start preparing study: 1.2.826.7.2"));
    }

    @Test
    void makesUsbWithViewerAndWithoutReports() throws Exception
    {
	DicomMediaSession session = TestStudies.make(
	    new DicomMediaCreator("alice", TestStudies.uids("1.2.826.7.2"), "USB", "Uncompressed", true, true));
	assertTrue(session.getResult().isOK());

	List<String> entries;
	try (ZipFile zip = new ZipFile(session.getZIPFile()))
	{
	    entries = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
	}
	// DICOMDIR and info.txt sit at the root; B0000001 sits in the study folder beside its O
	// objects.
	assertTrue(entries.containsAll(List.of("DICOMDIR", "info.txt", "VIEWER/VIEWER.EXE", "ST000001/B0000001")),
		   entries.toString());
	assertTrue(entries.stream().anyMatch(name -> name.matches("ST000001/O000000[12]")), entries.toString());
	// With both flags true, no entry may have a last path part that starts with S.
	assertFalse(entries.stream().anyMatch(name -> name.matches(".*/S[^/]*")), entries.toString());
    }

    @Test
    void failsOnStudyNotInRepository() throws Exception
    {
	// 1.2.826.7.404 was never added, so collecting fails and the whole session fails, although the
	// other study exists.
	DicomMediaSession session = TestStudies.make(
	    new DicomMediaCreator("alice", TestStudies.uids("1.2.826.7.1", "1.2.826.7.404"), "CD", "AsIs", false, false));
	assertFalse(session.getResult().isOK());
	assertEquals("Collecting studies failed", session.getResult().getErrorMessage());
	// The missing UID appears in the log on an E: line.
	assertTrue(DicomMediaSession.rmiGetLog(null, session.getId()).contains("E: 1.2.826.7.404 not found"));
    }

    @Test
    void deletesSession() throws Exception
    {
	DicomMediaSession kept = TestStudies.make(
	    new DicomMediaCreator("bob", TestStudies.uids("1.2.826.7.1"), "SD", "AsIs", false, false));
	DicomMediaSession deleted = TestStudies.make(
	    new DicomMediaCreator("alice", TestStudies.uids("1.2.826.7.1"), "SD", "AsIs", false, false));

	// The deletion writes its operator log line to stderr, so stderr is captured here; finally
	// puts it back even if delete throws.
	PrintStream stderr = System.err;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	System.setErr(new PrintStream(log, true));
	try
	{
	    deleted.delete("alice");
	}
	finally
	{
	    System.setErr(stderr);
	}

	assertFalse(deleted.doesSessionExist());
	// Only bob's session is left, so deleting one session does not touch another.
	Vector<DicomMediaSession> sessions = DicomMediaSession.getSessions();
	assertEquals(1, sessions.size());
	assertEquals(kept.getId(), sessions.get(0).getId());
	// MESSAGE holds the user and then a time, so the check stops before the time.
	assertTrue(log.toString().contains("endcdsession USER=\"alice\" MESSAGE=\"alice at "), log.toString());
    }
}
