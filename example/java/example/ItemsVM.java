package example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The example's view model: a name, a price, a due date and a list of items.
 */
public class ItemsVM {
    private String name = "Ada";
    private double price = 9.5;
    private Date due = new Date(1700000000000L);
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
    public org.zkoss.bind.Converter<String, Date, org.zkoss.zk.ui.Component> getDateConverter() {
        return new org.zkoss.bind.Converter<>() {
            public String coerceToUi(Date date, org.zkoss.zk.ui.Component comp, org.zkoss.bind.BindContext ctx) {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat((String) ctx.getConverterArg("format"));
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return format.format(date);
            }

            public Date coerceToBean(String text, org.zkoss.zk.ui.Component comp, org.zkoss.bind.BindContext ctx) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
