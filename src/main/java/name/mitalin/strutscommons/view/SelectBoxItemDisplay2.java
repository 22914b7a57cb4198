package name.mitalin.strutscommons.view;

/**
 * One option of a select box, with the internal key used to look it up.
 *
 * @param <K> the internal key of the option, null for a blank item.
 * @param <T> the internal model class the option represents.
 */
public class SelectBoxItemDisplay2<K, T> {
    private String value;
    private String text;
    private K key;
    private T data;
    private boolean selected;

    /**
     * Class constructor. The item starts unselected.
     *
     * @param value the value submitted for the option.
     * @param text  the text displayed for the option.
     * @param key   the internal key of the option.
     * @param data  the object the option represents.
     */
    public SelectBoxItemDisplay2(String value, String text, K key, T data) {
        this.value = value;
        this.text = text;
        this.key = key;
        this.data = data;
        this.selected = false;
    }

    public T getData() {
        return data;
    }

    public K getKey() {
        return key;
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
