/*
 * Runs one pass through the bus API against broker and directory services started locally on ports
 * 2510 and 2506. It connects for environment demo@LOCAL, publishes two messages to a channel it
 * subscribes to itself, and answers its own request. It then writes and reads back a directory
 * entry and a file, and finally shuts everything down. The connection, directory and file system
 * all come from one ObjectLoader under the same environment name. Payloads are printed through
 * text, which decodes their bytes as UTF-8.
 */
package example;

import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.directory.IBusDirectory;
import com.ixravio.careaware.ibus.file.IBusFileSystem;
import com.bradetec.standin.DirectoryStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import progress.message.standin.BrokerStandIn;

/**
 * Starts the SonicMQ stand-in, then uses the bus of environment "demo@LOCAL" (settings in example/config) as an
 * application would.
 */
public final class BusExample {
    public static void main(String[] args) throws Exception {
        // Both services must be listening before connect and before the directory and file calls
        // below; these URLs must match the ones passed to stop at the end.
        BrokerStandIn.start("tcp://localhost:2510", "demo");
        DirectoryStandIn.start("tcp://localhost:2506");
        String env = "demo@LOCAL";
        ObjectLoader loader = new ObjectLoader();

        AbstractIBusConnection bus = loader.getInstance(AbstractIBusConnection.class, env);
        bus.connect();
        System.out.println("Connected: " + bus.getState());

        // The handler may run on another thread, so messages reach main through this thread-safe
        // queue; a null return tells the manager the message was handled.
        BlockingQueue<IBusMessage> received = new LinkedBlockingQueue<>();
        bus.newMessageManager(null, null).subscribe(new MessageSubscription(message -> {
            received.add(message);
            return null;
        }, "demo.news"));
        // The subscription exists before publishing, and the loop then waits up to 10 seconds for
        // each of the two messages.
        bus.publish(IBusMessageFactory.newFactory().newBuilder("demo.news", "first news").build());
        bus.publish(IBusMessageFactory.newFactory().newBuilder("demo.news", "second news").build());
        for (int i = 0; i < 2; i++) {
            System.out.println("Received: " + text(received.poll(10, TimeUnit.SECONDS)));
        }

        // If this handler throws, the manager turns the exception into an error reply for invoke;
        // only IBusHandlerException is rethrown.
        bus.newRequestManager(null, null).subscribe(new RequestSubscription(request -> IBusReplyFactory.newFactory()
            .newBuilder(request, "Hello, " + text(request)).build(), "demo.greeter"));
        IBusReply reply = bus.invoke(IBusRequestFactory.newFactory("demo.greeter").newBuilder("greet", "bus").build());
        System.out.println("Reply: " + text(reply));

        IBusDirectory directory = loader.getInstance(IBusDirectory.class, env);
        directory.createDirectory("/demo");
        directory.setEntry("/demo", "owner", "example");
        System.out.println("Directory entry /demo/owner: " + directory.getEntry("/demo", "owner"));

        IBusFileSystem files = loader.getInstance(IBusFileSystem.class, env);
        byte[] content = "Stored on the bus file system".getBytes(StandardCharsets.UTF_8);
        files.uploadFile("/demo/readme.txt", new ByteArrayInputStream(content), content.length, true);
        // try-with-resources closes the download stream even when reading fails.
        try (InputStream in = files.getFileInputStream("/demo/readme.txt")) {
            System.out.println("File /demo/readme.txt: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        bus.disconnect();
        System.out.println("Disconnected: " + bus.getState());
        loader.close();
        BrokerStandIn.stop("tcp://localhost:2510");
        DirectoryStandIn.stop("tcp://localhost:2506");
    }

    private static String text(IBusPayload payload) {
        return new String(payload.getBytes(), StandardCharsets.UTF_8);
    }
}
