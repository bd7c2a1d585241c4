/*
 * Checks how collection models reach the client under render-on-demand, how later slices are
 * served on "$odl$" requests, how ListModelList edits are pushed, and how a @DependsOn property
 * follows a "$ubc$" save. The host helper places a body inside window w and renders it. The send
 * helper always uses onBindCommand$x and routes by the cmd field. The uid helper gives the client
 * id of a bean: its identity hash code, unsigned, in base 36.
 */
package org.zkoss.zephyrex.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.bind.annotation.DependsOn;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.ListModelList;

import example.PageHost;

public class ModelDataTest {
    @TempDir
    Path dir;

    public static class VM {
        /**
         * The mutable ArrayList underneath lets the test remove items; as a ListModelList it also
         * carries a "$sel$" entry in its JSON, while the plain list does not.
         */
        private final ListModelList<String> items = new ListModelList<>(new ArrayList<>(List.of("a", "b", "c")));
        private final List<String> list = new ArrayList<>(List.of("x", "y", "z"));
        private String first = "Ada";

        public ListModelList<String> getItems() {
            return items;
        }

        public List<String> getList() {
            return list;
        }

        public String getFirst() {
            return first;
        }

        public void setFirst(String first) {
            this.first = first;
        }

        /**
         * Saving first is expected to push full as well, for example "Bo Li" after first becomes
         * Bo.
         */
        @DependsOn("first")
        public String getFull() {
            return first + " Li";
        }
    }

    PageHost host(String body) throws Exception {
        File file = dir.resolve("page.zul").toFile();
        Files.writeString(file.toPath(), "<window id='w' apply='org.zkoss.zephyrex.bind.ClientBindComposer' viewModel=\"@id('vm') @init('"
                + VM.class.getName() + "')\">" + body + "</window>");
        PageHost host = new PageHost(file);
        host.render();
        return host;
    }

    static String uid(Object o) {
        return Integer.toUnsignedString(System.identityHashCode(o), 36);
    }

    static String send(PageHost host, String cmd, String args) {
        // The command name is fixed; the binder picks the handler from cmd inside data.
        return host.send(("{'id':'w','command':'onBindCommand$x','data':{'cmd':'" + cmd + "','args':" + args + "}}").replace('\'', '"'));
    }

    @Test
    public void pagesRenderOnDemandModelsAndPushesChanges() throws Exception {
        // With rodSize 2 on both, only two of the three elements go out at first.
        PageHost host = host("<listbox model='@load(vm.items)' rod='true' rodSize='2'/><grid model='@load(vm.list)' rod='true' rodSize='2'/>");
        VM vm = (VM) host.find("w").getAttribute("vm");
        String out = host.render();
        // The listbox model sends its first two items under "$lc$", and the listbox attributes
        // give _totalSize 3 so the client knows more remain.
        assertTrue(out.contains("\"items\":{\"$id$\":\"" + uid(vm.items) + "\",\"$lc$\":[\"a\",\"b\"],\"$sel$\":[]}"), out);
        assertTrue(out.contains("\"list\":{\"$id$\":\"" + uid(vm.list) + "\",\"$lc$\":[\"x\",\"y\"]}"), out);
        assertTrue(out.contains("'_topPad':0,'_totalSize':3,'_offset':0,'_listbox$rod':true,'initRodSize':2"), out);
        assertTrue(out.contains("'_grid$rod':true,'initRodSize':2"), out);
        // Arguments are the model's client id, the offset, and the number of items wanted.
        String odl = "{'model':'%s','offset':%d,'limit':%d}";
        // Offset 2 with limit 2 on three items returns only "c"; the slice is clipped at the end.
        assertTrue(send(host, "$odl$", String.format(odl, uid(vm.items), 2, 2)).endsWith("[\"$odl$\",[\"c\"]]\n"));
        assertTrue(send(host, "$odl$", String.format(odl, uid(vm.list), 1, 1)).endsWith("[\"$odl$\",[\"y\"]]\n"));
        // A limit of 5 past the end still returns all three list elements.
        assertTrue(send(host, "$odl$", String.format(odl, uid(vm.list), 0, 5)).endsWith("[\"$odl$\",[\"x\",\"y\",\"z\"]]\n"));

        Execution exec = new Execution(host.desktop);
        Executions.setCurrent(exec);
        // Each remove pushes its own update holding the remaining items: [b, c] after the first,
        // [c] after the second.
        vm.items.remove(0);
        vm.items.remove(0);
        assertEquals("[invoke z1 [\"update@vm\",\"items\",{items:[\"b\",\"c\"]}], invoke z1 [\"update@vm\",\"items\",{items:[\"c\"]}]]"
                .replace("z1", host.find("w").getUuid()), exec.getResponses().toString());
    }

    @Test
    public void notifiesDependentPropertyAfterItsSourceIsSaved() throws Exception {
        PageHost host = host("");
        VM vm = (VM) host.find("w").getAttribute("vm");
        // The bean is named by its client id, with the property and the new value.
        String out = send(host, "$ubc$", "{'$ubd$':{'$id$':'" + uid(vm) + "','prop':'first','value':'Bo'}}");
        assertTrue(out.contains("[\"update@vm\",\"full\",{'$id$':'" + uid(vm) + "','full':\"Bo Li\"}]"), out);
    }
}
