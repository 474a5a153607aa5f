/*
 * Helpers shared by the media tests, all working on the TMP and CONF folders that the environment
 * names. They reset TMP, write settings files and insert a study row, building its DICOM files
 * from a text dump when a repository is given. They also start a media creator and poll until its
 * session completes, and run external commands, failing the test when a command exits nonzero.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Studies, settings and sessions for the tests, on the settings that pom.xml gives them.
 */
class TestStudies
{
    /** A 2x2 image of study %1$s, instance %2$d. */
    static final String IMAGE_DUMP = """
	(0008,0016) UI =SecondaryCaptureImageStorage
	(0008,0018) UI [%1$s.%2$d]
	(0008,0020) DA [20260101]
	(0008,0030) TM [101500]
	(0008,0060) CS [OT]
	(0010,0010) PN [Doe^John]
	(0010,0020) LO [P1]
	(0020,000d) UI [%1$s]
	(0020,000e) UI [%1$s.0]
	(0020,0011) IS [1]
	(0020,0013) IS [%2$d]
	(0028,0002) US 1
	(0028,0004) CS [MONOCHROME2]
	(0028,0010) US 2
	(0028,0011) US 2
	(0028,0100) US 8
	(0028,0101) US 8
	(0028,0102) US 7
	(0028,0103) US 0
	(7fe0,0010) OB 00\\40\\80\\c0
	""";

    static void clearTmp()
    {
	File tmp = new File(IMEnvBase.getEnv("TMP"));
	// Removing and recreating TMP leaves no media sessions from earlier tests.
	Helper.removeDirectoryRecursively(tmp.getPath());
	tmp.mkdirs();
    }

    static void writeConf(String name, String text)
    {
	new File(IMEnvBase.getEnv("CONF")).mkdirs();
	Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/" + name, text);
    }

    /**
     * Puts the study into the database, owned by owner, and, unless repository is null, its
     * objects into the repository under the given file names.
     */
    static void addStudy(Connection db, File repository, String owner, String uid, String... files)
	throws SQLException, IOException
    {
	// MERGE with KEY (STYIUID) replaces an existing row for the same UID, so adding a study again
	// updates its object count and owner instead of failing on a duplicate.
	PreparedStatement stmt = db.prepareStatement(
	    "MERGE INTO STUDYTBL (STYIUID,PNAME,MODALITY,PID,STYDATE,STYTIME,ACCNO,NUMOFOBJ,OWNERDEVICE)"
	    + " KEY (STYIUID) VALUES (?,'Doe^John','OT','P1','20260101','101500','A1',?,?)");
	stmt.setString(1, uid);
	stmt.setInt(2, files.length);
	stmt.setString(3, owner);
	stmt.executeUpdate();
	stmt.close();
	if (repository == null)
	    return;
	File dir = new File(repository, uid);
	dir.mkdirs();
	// Instance numbers start at 1: for files CT.1 and CT.2 of study 1.2.826.8.1, the instance UIDs
	// become 1.2.826.8.1.1 and 1.2.826.8.1.2, and both share series 1.2.826.8.1.0.
	for (int i = 0; i < files.length; i++)
	{
	    File dump = new File(dir, files[i] + ".dump");
	    Helper.writeTextFile(dump.getPath(), String.format(IMAGE_DUMP, uid, i + 1));
	    // dump2dcm writes the DICOM file under the given name without the .dump suffix, and the
	    // text dump is deleted after the conversion.
	    assertEquals(0, Helper.runCommandEx(new String[]{"dump2dcm", "+te", dump.getPath(),
							     new File(dir, files[i]).getPath()}, null).getExitCode());
	    dump.delete();
	}
    }

    static Vector<String> uids(String... uids)
    {
	return new Vector<String>(Arrays.asList(uids));
    }

    /**
     * Starts the creator and waits for its session to complete.
     */
    static DicomMediaSession make(DicomMediaCreator creator)
	throws Exception
    {
	creator.start();
	DicomMediaSession session = new DicomMediaSession(creator.getId());
	// Gives up after 600 polls of 100 ms, about one minute, and the assertion then fails the test.
	for (int i = 0; i < 600 && ! session.isCompleted(); i++)
	    Thread.sleep(100);
	assertTrue(session.isCompleted(), "session " + creator.getId() + " did not complete");
	return session;
    }

    /**
     * The command's stdout, byte for byte.
     */
    static String run(String... cmd)
	throws Exception
    {
	Process proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	// All of stdout is read before waitFor, so a large output cannot block the command; ISO-8859-1
	// maps each byte to one char.
	String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	assertEquals(0, proc.waitFor(), String.join(" ", cmd));
	return out;
    }
}
