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
}
