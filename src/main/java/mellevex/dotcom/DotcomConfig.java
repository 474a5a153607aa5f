package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * The devices of the product, from CONF/dotcom.conf:
 *   self=&lt;this device's id&gt;
 *   &lt;id&gt;.dbonly=true      for a device that holds the database but not the studies
 *   &lt;id&gt;.url=http://host:port   the base URL of a device
 * The file is read at each call, so a change takes effect at once.
 */
public class DotcomConfig
{
    public static class Device
    {
	String m_id;
	IMProperties m_config;

	Device(String id, IMProperties config)
	{
	    m_id = id;
	    m_config = config;
	}
	public boolean isDbOnly()
	{
	    return "true".equals(m_config.getProperty(m_id + ".dbonly"));
	}
	public String getUrl()
	{
	    return m_config.getProperty(m_id + ".url");
	}
    }

    static IMProperties read()
    {
	IMProperties config = new IMProperties();
	config.recRead(IMEnvBase.getEnv("CONF") + "/dotcom.conf");
	return config;
    }

    public static String selfId()
    {
	return selfDevice().m_id;
    }

    public static Device selfDevice()
    {
	IMProperties config = read();
	return new Device(config.getProperty("self"), config);
    }

    public static Device device(String id)
    {
	return new Device(id, read());
    }
}
