/*
 * Holds the state a bound page shows and changes: a name, a price, a due date and a growing item
 * list, read through getters and changed by setters or commands. Each command changes one field
 * and names in @NotifyChange the properties the binder must reload afterwards. rename is a global
 * command rather than a command of this view model's own view. The converter only formats dates
 * for display.
 */
package example;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.GlobalCommand;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.UploadEvent;

/**
 * The example's view model: a name, a price, a due date and a list of items. The client may run
 * addItem and upload; secret is for the server only.
 */
@ToServerCommand({"addItem", "upload"})
public class ItemsVM {
    private String name = "Ada";
    private double price = 9.5;
    // A fixed instant in epoch milliseconds, so the shown date does not depend on when the view
    // model is created.
    private Date due = new Date(1700000000000L);
    // Copied into an ArrayList because List.of is immutable and addItem appends to this list.
    private List<Item> items = new ArrayList<>(List.of(new Item("pen", 2), new Item("ink", 1)));

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Date getDue() {
        return due;
    }

    public void setDue(Date due) {
        this.due = due;
    }

    public List<Item> getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    // count is notified with items because getCount is derived from the list size and has no
    // setter of its own to trigger a change.
    @Command
    @NotifyChange({"items", "count"})
    public void addItem(@BindingParam("label") String label) {
        // Each new item starts with count 1, and a null label is stored as given.
        items.add(new Item(label, 1));
    }

    @Command
    @NotifyChange("name")
    public void secret() {
        name = "changed";
    }

    @GlobalCommand
    @NotifyChange("name")
    public void rename(@BindingParam("name") String name) {
        this.name = name;
    }

    @Command
    @NotifyChange("name")
    public void upload(UploadEvent event) {
        // getData() is joined by string concatenation, so null data gives "uploaded null".
        name = "uploaded " + event.getData();
    }

    public static class Item {
        private String label;
        private int count;

        public Item(String label, int count) {
            this.label = label;
            this.count = count;
        }

        public String getLabel() {
            return label;
        }

        public int getCount() {
            return count;
        }
    }

    public int getQuantity() {
        return 3;
    }

    /** Writes a date as text in the pattern given by the converter arg "format", in UTC. */
    public Converter<String, Date, Component> getDateConverter() {
        return new Converter<>() {
            public String coerceToUi(Date date, Component comp, BindContext ctx) {
                // The pattern comes from the binding's "format" converter arg, and a new
                // SimpleDateFormat is made on each call rather than shared.
                SimpleDateFormat format = new SimpleDateFormat((String) ctx.getConverterArg("format"));
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.format(date);
            }

            public Date coerceToBean(String text, Component comp, BindContext ctx) {
                // Saving text back into the bean through this converter throws.
                throw new UnsupportedOperationException();
            }
        };
    }
}
