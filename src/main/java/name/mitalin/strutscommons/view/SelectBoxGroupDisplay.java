package name.mitalin.strutscommons.view;

import java.util.ArrayList;
import java.util.List;

/**
 * One option group of a select box.
 *
 * @param <K> the internal key of the child options.
 * @param <T> the internal model class of the child options.
 * @param <G> the object defining the group.
 */
public class SelectBoxGroupDisplay<K, T, G> {
    private String label;
    private G data;
    /**
     * Returned as is by getChildren, so callers add to and sort it in place.
     */
    private List<SelectBoxItemDisplay2<K, T>> children;

    /**
     * Class constructor. The group starts with no children.
     *
     * @param label the label displayed for the group.
     * @param data  the object defining the group.
     */
    public SelectBoxGroupDisplay(String label, G data) {
        this.label = label;
        this.data = data;
        this.children = new ArrayList<>();
    }

    public List<SelectBoxItemDisplay2<K, T>> getChildren() {
        return children;
    }

    public G getData() {
        return data;
    }

    /**
     * @return the group label.
     */
    public String getText() {
        return label;
    }
}
