/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.messaging;

public final class ExchangeStatus {
    public static final ExchangeStatus ACTIVE = new ExchangeStatus("Active");
    public static final ExchangeStatus DONE = new ExchangeStatus("Done");
    public static final ExchangeStatus ERROR = new ExchangeStatus("Error");

    private final String name;

    private ExchangeStatus(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
