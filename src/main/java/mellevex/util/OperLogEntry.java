/*
 * Collects named fields for one operator log entry and writes them as a single line to a Syslog at
 * the given priority.
 */
package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * One entry of the operator log.
 */
public class OperLogEntry
{
    public enum LEVEL { OTHER }
    public enum FIELD { USER, MESSAGE }

    LEVEL m_level;
    String m_event;
    /**
     * EnumMap iterates in declaration order, so USER always comes before MESSAGE, whatever order
     * they were set in.
     */
    Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

    public OperLogEntry(LEVEL level, String event)
    {
	m_level = level;
	m_event = event;
    }

    public void setField(FIELD field, String value)
    {
	m_fields.put(field, value);
    }

    /**
     * Example: OTHER endcdsession USER="alice" MESSAGE="alice at 2026-12-17 10:15:00"
     */
    public void log(Syslog syslog, int priority)
    {
	StringBuilder line = new StringBuilder();
	line.append(m_level).append(' ').append(m_event);
	for (Map.Entry<FIELD, String> field : m_fields.entrySet())
	    line.append(' ').append(field.getKey()).append("=\"").append(field.getValue()).append('"');
	syslog.log(priority, line.toString());
    }
}
