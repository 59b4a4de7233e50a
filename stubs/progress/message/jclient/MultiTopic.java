/* Stand-in for the SonicMQ client (not the real product): a topic made of several topics. */
package progress.message.jclient;

import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.Topic;

/** Topics sent to and received from together; its name, the names joined by ',', is an ActiveMQ composite topic. */
public class MultiTopic implements Topic
{
    final List<Topic> topics = new CopyOnWriteArrayList<>();

    MultiTopic()
    {
    }

    public void add(Topic topic)
    {
        topics.add(topic);
    }

    @Override
    public String getTopicName() throws JMSException
    {
        StringJoiner names = new StringJoiner(",");
        for(Topic topic : topics)
        {
            names.add(topic.getTopicName());
        }
        return names.toString();
    }
}
