/* Stand-in for the SonicMQ client (not the real product): the status of a channel. */
package progress.message.jclient;

/** The status of a {@link Channel}; the stand-in uses FAILED for every failure. */
public final class ChannelStatus
{
    public static final int OPEN = 0;
    public static final int DONE = 1;
    public static final int CANCELLED = 2;
    public static final int FAILED = 3;

    private final int status;

    public ChannelStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
