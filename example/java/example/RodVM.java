package example;

import java.util.ArrayList;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.zul.ListModelList;

/**
 * The view model of example/rod.zul: a list model of 100 items, to which the client may add one.
 */
@ToServerCommand("add")
public class RodVM {
    private final ListModelList<String> items = new ListModelList<>(new ArrayList<>());

    public RodVM() {
        for (int i = 0; i < 100; i++)
            items.add("item " + i);
    }

    public ListModelList<String> getItems() {
        return items;
    }

    @Command
    public void add(@BindingParam("label") String label) {
        items.add(label);
    }
}
