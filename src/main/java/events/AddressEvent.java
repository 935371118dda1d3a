package events;

/**
 * An event with a value, e.g. INTERSTITIAL_LOADING with a Boolean.
 */
public class AddressEvent {

    private final AddressChangeEvent type;
    protected Object value;

    public AddressEvent(AddressChangeEvent type) {
        this.type = type;
    }

    public AddressChangeEvent getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
