package org.zkoss.zephyrex.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.bind.annotation.AfterCompose;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.select.annotation.Wire;

import example.PageHost;

public class ClientBindComposerTest {
    static final String WINDOW = "<window id='win' apply='org.zkoss.zephyrex.bind.ClientBindComposer' ";

    @TempDir
    Path dir;

    public static class VM {
        public int start;
        public boolean composed;
        public String name = "Ada";

        @Init
        public void init(@BindingParam("start") int start) {
            this.start = start;
        }

        @AfterCompose
        public void afterCompose() {
            composed = true;
        }

        public String getName() {
            return name;
        }
    }

    public static class WiredVM {
        @Wire
        Component comp;
    }

    PageHost host(String body) throws Exception {
        File file = dir.resolve("page.zul").toFile();
        Files.writeString(file.toPath(), "<zk>" + body + "</zk>");
        return new PageHost(file);
    }

    @Test
    public void composesViewModelBinderMessagesAndBindings() throws Exception {
        PageHost host = host(WINDOW + "viewModel=\"@id('vm') @init('" + VM.class.getName() + "', start=3)\""
                + " binder=\"@init(queueName='q')\" validationMessages=\"@id('vmsgs')\">"
                + "<div><textbox id='tb' value='@bind(vm.name)'/></div></window>");
        Component win = host.find("win");
        VM vm = (VM) win.getAttribute("vm");
        assertEquals(3, vm.start);
        assertTrue(vm.composed);
        ClientBinderImpl binder = (ClientBinderImpl) win.getAttribute("binder");
        assertEquals("q", binder.getQueueName());
        assertInstanceOf(ValidationMessagesMonitor.class, win.getAttribute("vmsgs"));
        Map<String, Object> bindings = (Map<String, Object>) host.find("tb").getAttribute(ClientBindComposer.CLIENT_BINDINGS);
        assertTrue(bindings.keySet().containsAll(java.util.List.of("@save", "@load")));
    }

    @Test
    public void rendersViewModelBindingsAndTemplates() throws Exception {
        String out = host(WINDOW + "viewModel=\"@id('vm') @init('example.ItemsVM')\" validationMessages=\"@id('vmsgs')\">"
                + "<textbox value='@bind(vm.name)'/><button onClick=\"@command('add')\"/>"
                + "<div children='@load(vm.items)'><template name='children'><label value='@load(each.label)'/>"
                + "</template></div></window>").render();
        assertTrue(out.contains("'@vm':{'vm':{\"$id$\":"), out);
        assertTrue(out.contains("\"price\":{\"_@t\":\"double\",\"_@n\":9.5"), out);
        assertTrue(out.contains("'@vmsg':'vmsgs'"), out);
        assertTrue(out.contains("'@save':{'value':[{'value':['vm.name'],'SAVE_EVENT':['onChange']}]}"), out);
        assertTrue(out.contains("'@command':{'onClick':{'value':['\\'add\\'']}}"), out);
        assertTrue(out.contains("'@load':{'children':[{'value':['vm.items']}]}"), out);
        assertTrue(out.contains("'$templates$':{'children':[['zephyrex.TemplateInfo',{name:'children'},"
                + "[['zul.wgt.Label',{'@load':{'value':[{'value':['each.label']}]}},[]]]]]}"), out);
        assertTrue(out.contains("'$depends$':['zul.wgt']"), out);
    }

    @Test
    public void refusesWrongAnnotations() {
        String vm = "viewModel=\"@id('vm') @init('" + VM.class.getName() + "')\">";
        String[][] cases = {
                {"viewModel=\"@id('vm')\"/>", "you have to use @init"},
                {"viewModel=\"@init('" + VM.class.getName() + "')\"/>", "you have to use @id"},
                {"viewModel=\"@id('') @init('" + VM.class.getName() + "')\"/>", "name of view model is empty"},
                {"viewModel=\"@id('vm') @init(null)\"/>", "view model of 'vm' is null"},
                {"viewModel=\"@id('vm') @init('" + WiredVM.class.getName() + "')\"/>", "@Wire is not supported"},
                {"validationMessages=\"@id('')\"/>", "name of ValidationMessages is empty"},
                {vm + "<label value=\"@load(vm.name += 'x')\"/></window>", "EL3 is not supported"},
                {vm + "<label value='@load(x -> x)'/></window>", "EL3 is not supported"},
                {vm + "<button onClick=\"@command('a') @command('b')\"/></window>", "Allow only one command binding"},
                {vm + "<label value=\"@load(vm.name) @converter('a') @converter('b')\"/></window>", "Allow only one converter"},
                {vm + "<label value='@load(vm.name) @converter()'/></window>", "value of converter is empty"}};
        for (String[] c : cases) {
            Exception e = assertThrows(Exception.class, () -> host(WINDOW + c[0]), c[0]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
