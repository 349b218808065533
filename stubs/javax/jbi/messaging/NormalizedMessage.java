/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.messaging;

import javax.xml.transform.Source;

public interface NormalizedMessage {
    Object getProperty(String name);

    void setProperty(String name, Object value);

    void setContent(Source content) throws MessagingException;
}
