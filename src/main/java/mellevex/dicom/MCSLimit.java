package mellevex.dicom;

/**
 * The limit that keeps a new media session from starting, NONE when it may start.
 */
public enum MCSLimit
{
    NONE,
    COUNT,
    RUNNING,
    SPACE
}
