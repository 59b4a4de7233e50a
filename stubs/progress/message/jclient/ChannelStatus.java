/* Stand-in for the SonicMQ client (not the real product): the status of a channel. */
package progress.message.jclient;

/**
 * The status of a {@link Channel}.
 */
public final class ChannelStatus
{
    /** Open: not finished yet. */
    public static final int OPEN = 0;
    /** The transfer completed. */
    public static final int DONE = 1;
    /** The transfer was cancelled. */
    public static final int CANCELLED = 2;
    /** The transfer failed (the stand-in uses this one code for every failure). */
    public static final int FAILED = 3;

    private final int status;

    /**
     * @param status one of the status codes
     */
    public ChannelStatus(int status)
    {
        this.status = status;
    }

    /**
     * @return 0 open, 1 done, 2 cancelled, 3 failed
     */
    public int getStatus()
    {
        return status;
    }

    @Override
    public String toString()
    {
        return "ChannelStatus[" + status + "]";
    }
}
