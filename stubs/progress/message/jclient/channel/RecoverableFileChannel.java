/* Stand-in for the SonicMQ client (not the real product): a file transfer channel carried by a message. Both ends
   live in one JVM and share one transfer object. */
package progress.message.jclient.channel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import progress.message.jclient.Channel;
import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;

/**
 * One end of a file transfer. The sending end is made for a file by
 * {@link RecoverableFileChannelFactory#createRecoverableFileChannel(File)} and set on a message; the message that
 * arrives carries the receiving end, on which the receiver calls {@link #completeConnect()} then {@link #save(File)}:
 * the file's bytes are copied into the receiver's file in fragments of the fragment size, then both ends'
 * {@link ChannelListener}s are told status 1 (done). {@link #cancel()} on either end tells status 2; a failure
 * (source file unreadable, target not writable, receiver not connected within the timeout) tells status 3 with the
 * exception. Listeners are told on a separate thread.
 */
public class RecoverableFileChannel implements Channel
{
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(task ->
    {
        Thread thread = new Thread(task, "RecoverableFileChannel events");
        thread.setDaemon(true);
        return thread;
    });

    private final Transfer transfer;
    private final boolean sending;
    private volatile ChannelListener listener;

    RecoverableFileChannel(File source)
    {
        this.transfer = new Transfer(source, this);
        this.sending = true;
    }

    private RecoverableFileChannel(Transfer transfer)
    {
        this.transfer = transfer;
        this.sending = false;
    }

    /**
     * @param millis how long the receiver has to connect, from the sending of the message; 0: no limit
     */
    public void setTimeout(long millis)
    {
        transfer.timeout = millis;
    }

    /**
     * @param size bytes copied per fragment
     */
    public void setFragmentSize(int size)
    {
        if(size <= 0)
        {
            throw new IllegalArgumentException("Fragment size must be positive: " + size);
        }
        transfer.fragmentSize = size;
    }

    /**
     * @param size fragments in flight (recorded; the in-JVM copy needs no window)
     */
    public void setWindowSize(int size)
    {
        transfer.windowSize = size;
    }

    /**
     * @param listener told the final status of this end
     */
    public void setChannelListener(ChannelListener listener)
    {
        this.listener = listener;
    }

    @Override
    public ChannelStatus getChannelStatus()
    {
        return new ChannelStatus(transfer.status);
    }

    /**
     * Connects the receiving end to the sender.
     *
     * @throws JMSException if this is the sending end or the transfer is finished
     */
    public void completeConnect() throws JMSException
    {
        synchronized(transfer)
        {
            checkReceivingAndOpen();
            transfer.connected = true;
            if(transfer.timeoutTask != null)
            {
                transfer.timeoutTask.cancel(false);
            }
        }
    }

    /**
     * Copies the sent file into the given file, then tells both ends the status (1 done, or 3 with the failure;
     * 2 when cancelled meanwhile).
     *
     * @param target the receiver's file
     * @throws JMSException if this is the sending end, not connected, or the transfer is finished
     */
    public void save(File target) throws JMSException
    {
        synchronized(transfer)
        {
            checkReceivingAndOpen();
            if(!transfer.connected)
            {
                throw new JMSException("The channel is not connected: call completeConnect() first");
            }
        }
        byte[] fragment = new byte[transfer.fragmentSize];
        try(InputStream in = new FileInputStream(transfer.source); OutputStream out = new FileOutputStream(target))
        {
            int read;
            while(transfer.status == ChannelStatus.OPEN && (read = in.read(fragment)) >= 0)
            {
                out.write(fragment, 0, read);
            }
        }
        catch(IOException e)
        {
            transfer.finish(ChannelStatus.FAILED, e);
            return;
        }
        transfer.finish(ChannelStatus.DONE, null);
    }

    /**
     * Cancels the transfer (status 2), unless it is finished.
     */
    public void cancel()
    {
        transfer.finish(ChannelStatus.CANCELLED, null);
    }

    /**
     * Closes this end; a transfer not finished yet is cancelled.
     */
    @Override
    public void close()
    {
        cancel();
    }

    /**
     * Stand-in only: the receiving end of this channel, which a sent message carries instead of the sending end
     * (made once; the receiver's connect timeout starts then).
     *
     * @return the receiving end
     */
    public RecoverableFileChannel receivingEnd()
    {
        return sending ? transfer.receivingEnd() : this;
    }

    @Override
    public String toString()
    {
        return "RecoverableFileChannel[" + (sending ? "sending " : "receiving ") + transfer.source + ", status "
            + transfer.status + "]";
    }

    private void checkReceivingAndOpen() throws JMSException
    {
        if(sending)
        {
            throw new JMSException("Only the receiving end of a channel connects and saves");
        }
        if(transfer.status != ChannelStatus.OPEN)
        {
            throw new JMSException("The channel is finished with status " + transfer.status);
        }
    }

    /** What both ends share. */
    private static final class Transfer
    {
        final File source;
        final RecoverableFileChannel sender;
        RecoverableFileChannel receiver;
        volatile long timeout;
        volatile int fragmentSize = 64 * 1024;
        volatile int windowSize = 1;
        volatile int status = ChannelStatus.OPEN;
        boolean connected;
        ScheduledFuture<?> timeoutTask;

        Transfer(File source, RecoverableFileChannel sender)
        {
            this.source = source;
            this.sender = sender;
        }

        synchronized RecoverableFileChannel receivingEnd()
        {
            if(receiver == null)
            {
                receiver = new RecoverableFileChannel(this);
                if(timeout > 0)
                {
                    timeoutTask = EVENTS.schedule(() -> finish(ChannelStatus.FAILED,
                        new JMSException("The receiver did not connect within " + timeout + " ms")), timeout, TimeUnit.MILLISECONDS);
                }
            }
            return receiver;
        }

        /** Sets the final status, once, and tells both ends' listeners. */
        void finish(int finalStatus, Exception ex)
        {
            RecoverableFileChannel[] ends;
            synchronized(this)
            {
                if(status != ChannelStatus.OPEN)
                {
                    return;
                }
                status = finalStatus;
                if(timeoutTask != null)
                {
                    timeoutTask.cancel(false);
                }
                ends = new RecoverableFileChannel[] { sender, receiver };
            }
            for(RecoverableFileChannel end : ends)
            {
                ChannelListener listener = end == null ? null : end.listener;
                if(listener != null)
                {
                    EVENTS.execute(() -> listener.onChannelStatus(end, ex));
                }
            }
        }
    }
}
