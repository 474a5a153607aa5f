/*
 * Builds a DICOM structured report for one study. The patient and study fields are read from the
 * study table and filled, with new UIDs and the current date and time, into a dcmtk dump template.
 * The dump is written beside the target file and turned into a DICOM file by dump2dcm. The
 * database connection is the shared one from IMEnv, so only the statement is closed here.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class StudyToolbox
{
    /**
     * A Basic Text SR in dcmtk's dump format: %1$s..%6$s the study's STYIUID, PNAME, PID, STYDATE,
     * STYTIME, ACCNO; %7$s, %8$s new SOP instance and series UIDs; %9$s, %10$s today's date and time.
     */
    static final String SR_DUMP = """
	(0008,0016) UI =BasicTextSRStorage
	(0008,0018) UI [%7$s]
	(0008,0020) DA [%4$s]
	(0008,0023) DA [%9$s]
	(0008,0030) TM [%5$s]
	(0008,0033) TM [%10$s]
	(0008,0050) SH [%6$s]
	(0008,0060) CS [SR]
	(0010,0010) PN [%2$s]
	(0010,0020) LO [%3$s]
	(0020,000d) UI [%1$s]
	(0020,000e) UI [%8$s]
	(0020,0011) IS [9999]
	(0020,0013) IS [1]
	(0040,a040) CS [CONTAINER]
	(0040,a043) SQ (Sequence with undefined length)
	%11$s
	(fffe,e0dd) na (SequenceDelimitationItem)
	(0040,a050) CS [SEPARATE]
	(0040,a491) CS [COMPLETE]
	(0040,a493) CS [UNVERIFIED]
	(0040,a730) SQ (Sequence with undefined length)
	%12$s
	%13$s
	%14$s
	%15$s
	(fffe,e0dd) na (SequenceDelimitationItem)
	""";

    /**
     * One coded item in dump form: value, scheme and meaning, each in brackets, between item start
     * and item end lines.
     */
    static String code(String value, String scheme, String meaning)
    {
	return "(fffe,e000) na (Item with undefined length)\n"
	    + "(0008,0100) SH [" + value + "]\n(0008,0102) SH [" + scheme + "]\n"
	    + "(0008,0104) LO [" + meaning + "]\n(fffe,e00d) na (ItemDelimitationItem)";
    }

    /**
     * A TEXT content item whose concept name is a DCM code and whose text is its UT value.
     */
    static String textItem(String value, String meaning, String text)
    {
	return "(fffe,e000) na (Item with undefined length)\n(0040,a010) CS [CONTAINS]\n"
	    + "(0040,a040) CS [TEXT]\n(0040,a043) SQ (Sequence with undefined length)\n"
	    + code(value, "DCM", meaning) + "\n(fffe,e0dd) na (SequenceDelimitationItem)\n"
	    + "(0040,a160) UT [" + text + "]\n(fffe,e00d) na (ItemDelimitationItem)";
    }

    static String newUID()
    {
	// The UUID's 32 hex digits are read as one unsigned number, so the UID is 2.25. followed by up
	// to 39 decimal digits.
	return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
    }

    /**
     * Writes the Study Open Information of the study to file: a DICOM structured report that names
     * the study and its patient, from the study table, made with dcmtk's dump2dcm.
     */
    public static void generateBlueLineSRs(String styiuid, File file)
	throws SQLException, IOException
    {
	String query = "SELECT PNAME,PID,STYDATE,STYTIME,ACCNO FROM " + IMEnvBase.getEnv("STUDYTBL")
	    + " WHERE STYIUID=?";
	String dump;
	try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query))
	{
	    stmt.setString(1, styiuid);
	    ResultSet set = stmt.executeQuery();
	    // A study that is not in the table ends the call here; the try still closes the statement.
	    if (! set.next())
		throw new IOException("Study " + styiuid + " is not in the study table");
	    long now = System.currentTimeMillis();
	    // The arguments follow SR_DUMP's positions: six row values, two new UIDs, today's date and
	    // time, the concept name code, then four text items.
	    dump = String.format(SR_DUMP, styiuid, set.getString("PNAME"), set.getString("PID"),
				 set.getString("STYDATE"), set.getString("STYTIME"), set.getString("ACCNO"),
				 newUID(), newUID(), Helper.longToDate(now), Helper.longToTime(now),
				 code("SOI", "99MLVX", "Study Open Information"),
				 textItem("121029", "Subject Name", set.getString("PNAME")),
				 textItem("121030", "Subject ID", set.getString("PID")),
				 textItem("110180", "Study Instance UID", styiuid),
				 textItem("121022", "Accession Number", set.getString("ACCNO")));
	    set.close();
	}

	// The dump sits beside the target, so report.dcm gives report.dcm.dump.
	File dumpFile = new File(file.getPath() + ".dump");
	Helper.writeTextFile(dumpFile.getPath(), dump);
	RunCommandResult result = Helper.runCommandEx(
	    new String[]{"dump2dcm", "+te", dumpFile.getPath(), file.getPath()}, null);
	// The dump is removed before the exit code is checked, so it is gone either way; -1 means
	// dump2dcm could not be run.
	dumpFile.delete();
	if (result.getExitCode() != 0)
	    throw new IOException("dump2dcm failed: " + result.getError());
    }
}
