/*
 * Tests DicomMediaSession against session folders written by hand under TMP, without running the
 * media creator. The tests cover reading a session's parameters and result, listing sessions,
 * checking the limits set in cdburn.conf, and working out progress from the session's logs. lay
 * writes one file of a session folder, and each test starts from an emptied TMP.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sessions laid out by hand under TMP, as the media creator leaves them.
 */
class DicomMediaSessionTest
{
    @BeforeEach
    void clear()
    {
	TestStudies.clearTmp();
    }

    static File lay(String id, String name, String text)
    {
	// A session's folder is TMP/mediasession_<id>; an id may contain dots, as 2.7 does below.
	File file = new File(IMEnvBase.getEnv("TMP") + "/mediasession_" + id + "/" + name);
	file.getParentFile().mkdirs();
	Helper.writeTextFile(file.getPath(), text);
	return file;
    }

    @Test
    void inspectsSession()
    {
	// Studies are separated by ||, and Extension gives the file name cd<id>.<ext>, here cd42.zip.
	lay("42", "sessionparams", "Extension=zip\nStudies=1.2.3||4.5.6\nUser=bob\nDate=20261217\n"
	    + "Time=101500\nRemote=true\nServer=hub7\n");
	DicomMediaSession session = new DicomMediaSession("42");
	assertTrue(session.doesSessionExist());
	assertEquals("cd42.zip", session.getFileName());
	assertEquals("bob", session.getUser());
	assertEquals(TestStudies.uids("1.2.3", "4.5.6"), session.getStudyList());
	assertEquals("2026-12-17 10:15:00", session.getDateTime());
	assertTrue(session.isRemote());
	assertEquals("hub7", session.getInitiatingServer());

	// Without cdimage.done the session is neither completed nor OK.
	assertFalse(session.isCompleted());
	assertFalse(session.getResult().isOK());
	lay("42", "cdimage.done", "DONE\n");
	assertTrue(session.isCompleted());
	assertTrue(session.getResult().isOK());
	// The text after ERROR: is the error message, with its trailing space trimmed.
	lay("42", "cdimage.done", "ERROR: Collecting studies failed \n");
	assertFalse(session.getResult().isOK());
	assertEquals("Collecting studies failed", session.getResult().getErrorMessage());
	// Any other status is not OK and has no error message.
	lay("42", "cdimage.done", "BUSY\n");
	assertFalse(session.getResult().isOK());
	assertNull(session.getResult().getErrorMessage());

	// A folder with a log but no sessionparams reads as local, with no file name and an empty
	// study list.
	lay("43", "session.log", "Burning CD for eve at 2026-12-17 10:15:00\n");
	DicomMediaSession local = new DicomMediaSession("43");
	assertFalse(local.isRemote());
	assertNull(local.getInitiatingServer());
	assertNull(local.getFileName());
	assertTrue(local.getStudyList().isEmpty());
    }

    @Test
    void listsSessions()
    {
	// With no session folders at all, getSessions returns null rather than an empty list.
	assertNull(DicomMediaSession.getSessions());
	lay("1", "session.log", "");
	lay("2.7", "session.log", "");
	// A plain file named with the prefix is not listed as a session.
	Helper.writeTextFile(IMEnvBase.getEnv("TMP") + "/mediasession_3.txt", "not a session");
	Vector<String> ids = new Vector<String>();
	for (DicomMediaSession session : DicomMediaSession.getSessions())
	    ids.add(session.getId());
	// The ids are sorted, so the check does not rely on the order getSessions returns them in.
	ids.sort(null);
	assertEquals(TestStudies.uids("1", "2.7"), ids);
    }

    /**
     * checkLimits is called again at each assertion, so each call sees the files just laid.
     */
    static void assertLimit(MCSLimit limit, int value)
    {
	MCSResult result = DicomMediaSession.checkLimits();
	assertEquals(limit, result.getLimit());
	assertEquals(value, result.getValue());
    }

    @Test
    void checksLimits() throws Exception
    {
	// maxburn limits session folders, maxinprocess limits running sessions, and maxspace limits
	// the megabytes of finished media.
	TestStudies.writeConf("cdburn.conf", "maxburn=2\nmaxinprocess=1\nmaxspace=2\n");
	assertLimit(MCSLimit.NONE, 0);

	// one running session: the running limit
	lay("1", "session.log", "");
	assertLimit(MCSLimit.RUNNING, 1);

	// done, with a 1.5 MB image: 2 MB reach the space limit
	lay("1", "cdimage.done", "DONE\n");
	// setLength gives the image its size without writing any content.
	try (RandomAccessFile iso = new RandomAccessFile(lay("1", "content/cdimage.iso", ""), "rw"))
	{
	    iso.setLength(1500000);
	}
	// Once cdimage.done exists the session no longer counts as running; 1,500,000 bytes count as 2
	// MB, which reaches maxspace=2.
	assertLimit(MCSLimit.SPACE, 2);

	// a ZIP counts where there is no ISO; 1.4 MB round down to 1
	new File(IMEnvBase.getEnv("TMP") + "/mediasession_1/content/cdimage.iso").delete();
	try (RandomAccessFile zip = new RandomAccessFile(lay("1", "content/media.zip", ""), "rw"))
	{
	    zip.setLength(1400000);
	}
	// 1 MB is below maxspace=2 and one folder is below maxburn=2, so no limit is reached.
	assertLimit(MCSLimit.NONE, 0);

	// a second session folder reaches the count
	lay("2", "sessionparams", "");
	// A folder holding only sessionparams still counts toward maxburn.
	assertLimit(MCSLimit.COUNT, 2);

	// a changed file is read again; an unreadable value falls back to 100
	TestStudies.writeConf("cdburn.conf", "maxburn=many\n");
	// maxinprocess and maxspace are no longer set either, and no limit is reported for the two
	// folders.
	assertLimit(MCSLimit.NONE, 0);
    }

    /**
     * Lays a session that is collecting study 1.2.3 with two objects prepared, adds the given
     * lines to session.log, and computes its progress.
     */
    static ProgressInfo progress(String id, String params, String sessionLog)
	throws Exception
    {
	lay(id, "sessionparams", params);
	lay(id, "session.log", "Burning CD for bob at 2026-12-17 10:15:00\nCollecting studies\n" + sessionLog);
	lay(id, "collect.log", "Start preparing study: 1.2.3\nPreparing File: CT.1 -> O0000001\n"
	    + "Preparing File: CT.2 -> O0000002\nEnd preparing study: 1.2.3\n");
	return new DicomMediaSession(id).calcProgress();
    }

    /**
     * The figures are, in order, collect total, collect completed, create total and create
     * completed.
     */
    static void assertProgress(ProgressInfo info, long... figures)
    {
	assertEquals(figures[0], info.getCollectTotal());
	assertEquals(figures[1], info.getCollectCompleted());
	assertEquals(figures[2], info.getCreateTotal());
	assertEquals(figures[3], info.getCreateCompleted());
    }

    @Test
    void calculatesProgress() throws Exception
    {
	// With ObjectCount=4, collecting runs to 5, decompressing to 4 × 2 + 1 = 9, and the ZIP to 1 +
	// 4 + 6 = 11.
	String params = "StudyCount=1\nObjectCount=4\nCompression=JPEG\nAddViewer=true\n";

	// collecting: objects collected of objects + 1
	assertProgress(progress("1", params, ""), 5, 2, 0, 0);
	// no counts: 50 of 100
	assertProgress(progress("2", "", ""), 100, 50, 0, 0);
	// decompressing: every object counts twice
	assertProgress(progress("3", params.replace("JPEG", "Uncompressed"),
				"Decompressing study 1.2.3\nDecompressing file: O0000001\n"), 9, 3, 0, 0);
	// decompressing without ObjectCount: studies collected and decompressed of studies + 1
	assertProgress(progress("8", "StudyCount=1\nCompression=Uncompressed\n",
				"Decompressing study 1.2.3\n"), 3, 2, 0, 0);
	// Once the DICOMDIR is being made, collecting shows 100 of 100 and creating shows 1 of 100000.
	assertProgress(progress("4", params, "Creating DICOMDIR\n"), 100, 100, 100000, 1);
	// ISO: the last estimate's percentage, else the lines written
	assertProgress(progress("5", params, "Creating DICOMDIR\nCreating ISO file\n"
				+ " 10.01% done, estimate finish Thu Dec 17 10:15:09 2026\n"
				+ " 21.85% done, estimate finish Thu Dec 17 10:15:09 2026\nTotal\n"), 100, 100, 100, 21);
	// A progress line of the other form, with its percentage in parentheses, gives 23 of 100.
	assertProgress(progress("9", params, "Creating ISO file\n4859223 of 23536 extents written ( 23  %)"
				+ " 9  min 20  s done, estimate finish Wed Feb 20 23:36:15 2008\n"), 100, 100, 100, 23);
	// Without a percentage, the two lines after Creating ISO file count as 2 of 200.
	assertProgress(progress("6", params, "Creating ISO file\nTotal\n193 extents written (0 MB)\n"),
		       100, 100, 200, 2);
	// ZIP: entries added of studies + objects + 6 with a viewer
	assertProgress(progress("7", params, "Creating ZIP file\n  adding: DICOMDIR (deflated 80%)\n"
				+ "  adding: ST000001/ (stored 0%)\n"), 100, 100, 11, 2);
    }
}
