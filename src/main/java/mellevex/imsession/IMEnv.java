package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
    static Connection s_db = null;

    /**
     * One connection to the product database at the JDBC URL of the DB_URL setting, opened on
     * first use and kept; callers never close it.
     */
    public static synchronized Connection getDB()
	throws SQLException
    {
	if (s_db == null)
	    s_db = DriverManager.getConnection(getEnv("DB_URL"));
	return s_db;
    }
}
