/* Stand-in for the SonicMQ client (not the real product): a topic made of several topics. */
package progress.message.jclient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * A topic made of several topics: producing to it sends to each of them, consuming from it receives from each.
 * Its name is the comma-separated list of the names, which ActiveMQ takes as a composite topic.
 */
public class MultiTopic implements Topic
{
    private final List<Topic> topics = new CopyOnWriteArrayList<>();

    /** Made by {@link Session#createMultiTopic()}. */
    MultiTopic()
    {
    }

    /**
     * @param topic a topic to add (a {@code [[group]]channel} topic for a shared subscription)
     */
    public void add(Topic topic)
    {
        if(topic == null)
        {
            throw new IllegalArgumentException("topic is null");
        }
        topics.add(topic);
    }

    /** The topics added so far. */
    List<Topic> topics()
    {
        return topics;
    }

    @Override
    public String getTopicName() throws JMSException
    {
        StringBuilder names = new StringBuilder();
        for(Topic topic : topics)
        {
            if(names.length() > 0)
            {
                names.append(',');
            }
            names.append(topic.getTopicName());
        }
        return names.toString();
    }

    @Override
    public String toString()
    {
        return "MultiTopic" + topics;
    }
}
