package base;

/**
 * A presenter drives one view, attached by its screen and dropped on release.
 */
public abstract class BasePresenter<V> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    /**
     * Null before attachView and after release.
     */
    public V getView() {
        return view;
    }

    public void release() {
        view = null;
    }
}
