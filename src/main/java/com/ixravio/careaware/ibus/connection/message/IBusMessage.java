package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.impl.IBusPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message published on one or more channels.
 */
public class IBusMessage extends IBusPayload {
    private final List<String> channels;

    IBusMessage(Builder builder) {
        super(builder);
        this.channels = Collections.unmodifiableList(new ArrayList<>(builder.channels));
    }

    /** The channels the message is published on. */
    public List<String> getChannels() {
        return channels;
    }

    /** How many times the message has been delivered (1 on the first delivery). */
    public int getDeliveryCount() {
        return getProperty("IBUS_DELIVERY_COUNT", 1);
    }

    @Override
    public String toString() {
        return "IBusMessage" + channels + getProperties();
    }

    /**
     * Builder of messages, see {@link IBusMessageFactory#newBuilder(String, Object)}.
     */
    public static class Builder extends IBusPayload.Builder<Builder> {
        private final List<String> channels = new ArrayList<>();

        Builder(String channel, Object payload) {
            super(payload);
            channels.add(channel);
        }

        /** Starts from a copy of the message. */
        public Builder(IBusMessage message) {
            super(message);
            channels.addAll(message.channels);
        }

        /** Publishes the message on another channel too. */
        public Builder addChannel(String channel) {
            channels.add(channel);
            return this;
        }

        @Override
        public IBusMessage build() {
            return new IBusMessage(this);
        }
    }
}
