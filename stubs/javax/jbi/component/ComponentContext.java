/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.component;

import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

public interface ComponentContext {
    DeliveryChannel getDeliveryChannel();

    ServiceEndpoint getEndpoint(QName service, String name);
}
