package events;

/**
 * Tells whether the open-app ad is loading. Subscribers of AddressEvent receive it too; its value
 * is the loading flag.
 */
public class InterstitialLoadingEvent extends AddressEvent {

    public InterstitialLoadingEvent(AddressChangeEvent type) {
        super(type);
    }

    public void setLoading(boolean loading) {
        value = loading;
    }
}
