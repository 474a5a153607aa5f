package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Where a study is stored: the hub that owns it.
 */
public class StoreState
{
    String m_styiuid;
    String m_ownerDevice = null;

    public StoreState(String styiuid)
    {
	m_styiuid = styiuid;
    }

    /**
     * Reads the owner hub from the study table; it stays null for a study that is not there.
     */
    public void load()
	throws IMException
    {
	String query = "SELECT OWNERDEVICE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?";
	try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query))
	{
	    stmt.setString(1, m_styiuid);
	    ResultSet set = stmt.executeQuery();
	    if (set.next())
		m_ownerDevice = set.getString("OWNERDEVICE");
	    set.close();
	}
	catch (SQLException e)
	{
	    throw new IMException("Could not load the store state of " + m_styiuid, e);
	}
    }

    public String getOwnerDevice()
    {
	return m_ownerDevice;
    }
}
