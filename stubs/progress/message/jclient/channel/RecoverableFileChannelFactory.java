/* Stand-in for the SonicMQ client (not the real product): makes file transfer channels. */
package progress.message.jclient.channel;

import java.io.File;

/** Makes the sending end of a file transfer. */
public final class RecoverableFileChannelFactory
{
    private RecoverableFileChannelFactory()
    {
    }

    /** @return the sending end, to set on a message */
    public static RecoverableFileChannel createRecoverableFileChannel(File file)
    {
        return new RecoverableFileChannel(file);
    }
}
