/*
 * Holds a finished command's exit code and its captured stderr; only this package creates one.
 */
package mellevex.util;

public class RunCommandResult
{
    int m_exitCode;
    String m_error;

    RunCommandResult(int exitCode, String error)
    {
	m_exitCode = exitCode;
	m_error = error;
    }
    public int getExitCode() { return m_exitCode; }
    /**
     * What the command wrote to stderr.
     */
    public String getError() { return m_error; }
}
