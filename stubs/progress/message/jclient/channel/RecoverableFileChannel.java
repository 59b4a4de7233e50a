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
 * One end of a file transfer. The receiver calls {@link #completeConnect()} then {@link #save(File)}; both ends'
 * listeners are then told, on a separate thread, status 1 (done), 2 (cancelled) or 3 (failed, with the exception).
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
    private volatile ChannelListener listener;

    RecoverableFileChannel(File source)
    {
        this.transfer = new Transfer(source, this);
    }

    private RecoverableFileChannel(Transfer transfer)
    {
        this.transfer = transfer;
    }

    /** @param millis how long the receiver has to connect, from the sending of the message; 0: no limit */
    public void setTimeout(long millis)
    {
        transfer.timeout = millis;
    }

    /** @param size bytes copied per fragment */
    public void setFragmentSize(int size)
    {
        transfer.fragmentSize = size;
    }

    /** Ignored: the in-JVM copy needs no window. */
    public void setWindowSize(int size)
    {
    }

    public void setChannelListener(ChannelListener listener)
    {
        this.listener = listener;
    }

    @Override
    public ChannelStatus getChannelStatus()
    {
        return new ChannelStatus(transfer.status);
    }

    /** Connects the receiving end to the sender, which stops the timeout. */
    public void completeConnect() throws JMSException
    {
        synchronized(transfer)
        {
            checkOpen();
            if(transfer.timeoutTask != null)
            {
                transfer.timeoutTask.cancel(false);
            }
        }
    }

    /** Copies the sent file into the receiver's file, then tells both ends the status. */
    public void save(File target) throws JMSException
    {
        checkOpen();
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

    /** Cancels the transfer (status 2), unless it is finished. */
    public void cancel()
    {
        transfer.finish(ChannelStatus.CANCELLED, null);
    }

    /** Closes this end; a transfer not finished yet is cancelled. */
    public void close()
    {
        cancel();
    }

    /** Stand-in only: the receiving end a sent message carries; the connect timeout starts when it is made. */
    public RecoverableFileChannel receivingEnd()
    {
        return transfer.receivingEnd();
    }

    private void checkOpen() throws JMSException
    {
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
        volatile int status = ChannelStatus.OPEN;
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
