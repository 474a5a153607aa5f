package mellevex.imsession;

/**
 * The product's settings, read from the process environment.
 */
public class IMEnvBase
{
    /**
     * Returns the named setting, or null when it is unset.
     */
    public static String getEnv(String name)
    {
	return System.getenv(name);
    }
}
