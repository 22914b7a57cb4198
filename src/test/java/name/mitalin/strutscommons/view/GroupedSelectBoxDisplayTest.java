/*
 * Checks grouped single-select displays by rendering each group as a string and comparing whole
 * layouts, so one assertion covers group order, item order within a group and which item carries
 * the selection mark. The car display takes its groups from a nullable fuel field and builds
 * values that differ from keys, so selecting by key and selecting by formatted value can be told
 * apart. One test binds an ActionContext holding a conversion error before selecting, and clears
 * it afterwards.
 */
package name.mitalin.strutscommons.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.conversion.impl.ConversionData;

public class GroupedSelectBoxDisplayTest {
    record Car(int id, String name, String fuel) {}

    enum Color { RED, GREEN, BLUE, BLACK }

    /**
     * Lists each group as "label:value,value".
     */
    private static List<String> layout(List<? extends SelectBoxGroupDisplay<?, ?, ?>> groups) {
        List<String> result = new ArrayList<>();
        for (SelectBoxGroupDisplay<?, ?, ?> group : groups) {
            List<String> values = new ArrayList<>();
            for (SelectBoxItemDisplay2<?, ?> item : group.getChildren()) {
                // A trailing "*" marks the selected item, so a layout string such as
                // "diesel:c3,c1*" shows both order and selection.
                values.add(item.getValue() + (item.getSelected() ? "*" : ""));
            }
            result.add(group.getText() + ":" + String.join(",", values));
        }
        return result;
    }

    private static GroupedSingleSelectBoxDisplay<Integer, Car, String> carDisplay() {
        GroupedSingleSelectBoxDisplay<Integer, Car, String> display = new GroupedSingleSelectBoxDisplay<Integer, Car, String>() {
            @Override
            protected String getGroupLabel(String group) {
                // Tesla has a null fuel, so it lands in a group labelled "Other" and renders as
                // "Other:c2".
                return group == null ? "Other" : group;
            }

            @Override
            protected String getGroup(Car item) {
                return item.fuel();
            }

            @Override
            public Integer getKey(Car item) {
                return item.id();
            }

            @Override
            protected String getText(Car item) {
                return item.name();
            }

            @Override
            protected String getValue(Car item) {
                // Prefixing "c" keeps the value distinct from the key: key 4 and value "c4" name
                // the same car.
                return "c" + item.id();
            }

            @Override
            protected boolean hasBlankValue() {
                return true;
            }
        };
        // Cars arrive out of order, and alpha is lower-case. The expected "diesel:c3,c1" puts
        // alpha before Zeta, so items are ordered by text, not by id or model order.
        display.setModel(Arrays.asList(new Car(1, "Zeta", "diesel"), new Car(2, "Tesla", null),
                new Car(3, "alpha", "diesel"), new Car(4, "Golf", "Benzine")));
        return display;
    }

    @Test
    public void groupedSelectOrdersGroupsAndSelectsByKeyOrValue() {
        GroupedSingleSelectBoxDisplay<Integer, Car, String> display = carDisplay();
        assertEquals(Arrays.asList(":", "Benzine:c4", "diesel:c3,c1", "Other:c2"), layout(display.getList()));

        display.setSelectedValue(1);
        assertEquals("diesel:c3,c1*", layout(display.getList()).get(2));
        display.setSelectedFormattedValue("c4");
        assertEquals(Arrays.asList(":", "Benzine:c4*", "diesel:c3,c1", "Other:c2"), layout(display.getList()));
        assertEquals("Golf", display.getSelectedItem().getText());

        // Key 99 matches no car, so the earlier Golf selection is cleared rather than kept.
        display.setSelectedValue(99);
        assertNull(display.getSelectedItem());
        assertEquals(Arrays.asList(":", "Benzine:c4", "diesel:c3,c1", "Other:c2"), layout(display.getList()));
    }

    /**
     * Struts keeps a request parameter that failed conversion as a String[]; its value is reselected.
     */
    @Test
    public void groupedSelectReselectsARejectedParameterArray() {
        GroupedSingleSelectBoxDisplay<Integer, Car, String> display = carDisplay();
        // Registers "carId" as having failed conversion with the raw String[] {"c3"}, and binds
        // this context to the current thread for the calls below.
        ActionContext.of(new HashMap<>()).withConversionErrors(
                new HashMap<>(Map.of("carId", new ConversionData(new String[] { "c3" }, Integer.class)))).bind();
        try {
            // Although "c4" is requested, the rejected parameter "c3" wins, so alpha (car 3) is
            // selected rather than Golf.
            display.setSelectedFormattedValueWithConversionError("c4", "carId");
            assertEquals("alpha", display.getSelectedItem().getText());
            display.setSelectedValueWithConversionError(4, "carId");
            assertEquals("alpha", display.getSelectedItem().getText());
        } finally {
            // Clearing in finally keeps the bound context from reaching later tests on the same
            // thread.
            ActionContext.clear();
        }
    }

    @Test
    public void groupedEnumSelectOrdersGroupsByGroupOrder() {
        GroupedEnumSingleSelectBoxDisplay<Color> display = new GroupedEnumSingleSelectBoxDisplay<Color>() {
            @Override
            protected Color[] getEnumValues() {
                return Color.values();
            }

            @Override
            protected String getGroupLabel(int groupOrder) {
                return "g" + groupOrder;
            }

            @Override
            protected int getGroupOrder(Color item) {
                // BLACK is the last enum constant but sits alone in group 0, so "g0:BLACK" comes
                // first. RED,GREEN,BLUE keep declaration order within g1, whereas alphabetical
                // order would put BLUE first.
                return item == Color.BLACK ? 0 : 1;
            }

            @Override
            protected boolean hasBlankValue() {
                return true;
            }
        };
        assertEquals(Arrays.asList(":", "g0:BLACK", "g1:RED,GREEN,BLUE"), layout(display.getList()));

        display.setSelectedValue(Color.GREEN);
        // The second selection replaces the first, so only BLUE is starred.
        display.setSelectedFormattedValue("BLUE");
        assertEquals(Arrays.asList(":", "g0:BLACK", "g1:RED,GREEN,BLUE*"), layout(display.getList()));
        // "PINK" is not a constant, so no item stays selected.
        display.setSelectedFormattedValue("PINK");
        assertEquals(Arrays.asList(":", "g0:BLACK", "g1:RED,GREEN,BLUE"), layout(display.getList()));
    }
}
