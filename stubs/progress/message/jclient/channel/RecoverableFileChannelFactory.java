/* Stand-in for the SonicMQ client (not the real product): makes file transfer channels. */
package progress.message.jclient.channel;

import java.io.File;

/**
 * Makes the sending end of a file transfer.
 */
public final class RecoverableFileChannelFactory
{
    private RecoverableFileChannelFactory()
    {
    }

    /**
     * @param file the file to send (read when the receiver saves it)
     * @return the sending end, to set on a message
     */
    public static RecoverableFileChannel createRecoverableFileChannel(File file)
    {
        if(file == null)
        {
            throw new IllegalArgumentException("file is null");
        }
        return new RecoverableFileChannel(file);
    }
}
