/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.messaging;

public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessagingException(String msg) {
        super(msg);
    }

    public MessagingException(Throwable cause) {
        super(cause);
    }
}
