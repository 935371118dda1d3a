package gb;

/**
 * One card of the widget list: a preview image, its name, and the background drawn behind it.
 */
public class WidgetItem {

    public int preview;
    public String name;
    public int background;

    public WidgetItem(int preview, String name, int background) {
        this.preview = preview;
        this.name = name;
        this.background = background;
    }
}
