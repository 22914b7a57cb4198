package name.mitalin.strutscommons.view;

/**
 * One option of a select box.
 *
 * @param <T> the internal model class the option represents.
 */
public class SelectBoxItemDisplay<T> {
    private String value;
    private String text;
    private T data;
    private boolean selected;

    /**
     * Class constructor. The item starts unselected.
     *
     * @param value the value submitted for the option.
     * @param text  the text displayed for the option.
     * @param data  the object the option represents, null for a blank item.
     */
    public SelectBoxItemDisplay(String value, String text, T data) {
        this.value = value;
        this.text = text;
        this.data = data;
        this.selected = false;
    }

    public T getData() {
        return data;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
