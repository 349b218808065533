/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.servicedesc;

public interface ServiceEndpoint {
    String getEndpointName();
}
