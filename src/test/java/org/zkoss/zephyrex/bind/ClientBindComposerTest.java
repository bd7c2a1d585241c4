/*
 * Tests ClientBindComposer through zul pages written to a temporary directory and run by PageHost.
 * They cover how a view model, binder and validation messages are composed, the client output a
 * page renders, the annotations that are refused, and the remote commands a client sends: $rec$
 * evaluates an expression, $rcc$ runs a converter and $cvc$ creates a nested view model. The
 * remote-command tests share the host, vm, beanId and uuid fields that remote fills, so remote
 * must run first in each of them.
 */
package org.zkoss.zephyrex.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.bind.annotation.AfterCompose;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.select.annotation.Wire;

import example.PageHost;

public class ClientBindComposerTest {
    /**
     * The window tag is left open, so each case appends its own attributes and closes the tag
     * itself.
     */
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

    /**
     * Every call writes the same page.zul in the temporary directory, wrapping the body in a zk
     * root.
     */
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
        // The textbox sits inside a div, yet it still carries both its save and load client
        // bindings.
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
        // A template is expected as nested arrays of widget type, properties and children.
        assertTrue(out.contains("'$templates$':{'children':[['zephyrex.TemplateInfo',{name:'children'},"
                + "[['zul.wgt.Label',{'@load':{'value':[{'value':['each.label']}]}},[]]]]]}"), out);
        assertTrue(out.contains("'$depends$':['zul.wgt']"), out);
    }

    @Test
    public void refusesWrongAnnotations() {
        String vm = "viewModel=\"@id('vm') @init('" + VM.class.getName() + "')\">";
        // Each case pairs an attribute tail with a fragment of the expected error message. Because
        // assertThrows accepts any Exception, only the message text is checked.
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
            // The refusal has to happen while the page is being hosted, before any render.
            Exception e = assertThrows(Exception.class, () -> host(WINDOW + c[0]), c[0]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }

    public static class RemoteVM {
        Object last;
        private final Bean bean = new Bean();

        /**
         * This answers 2 and getB answers 3, so the expression "vm.a + vm.b" evaluates to 5.
         */
        public int getA() {
            return 2;
        }

        public int getB() {
            return 3;
        }

        public Bean getBean() {
            return bean;
        }

        /** Keeps the value it gets; answers it after the arg "p", or nothing for null. */
        public Converter<Object, Object, Component> getConv() {
            // A new converter is made on each call, but it records the value it gets in the view
            // model's last field, which is how the tests read what arrived.
            return new Converter<>() {
                public Object coerceToUi(Object value, Component comp, BindContext ctx) {
                    last = value;
                    return value == null ? Converter.IGNORED_VALUE : ctx.getConverterArg("p") + ":" + value;
                }

                public Object coerceToBean(Object value, Component comp, BindContext ctx) {
                    return value;
                }
            };
        }
    }

    public static class Bean {
        private String label = "pen";

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String toString() {
            return "Bean " + label;
        }
    }

    /**
     * The arg "from" is read at construction from the current execution, so the execArgs sent with
     * $cvc$ must already be in place when the class is created.
     */
    public static class InnerVM {
        private final Object from = Executions.getCurrent().getArg().get("from");

        public Object getFrom() {
            return from;
        }
    }

    PageHost host;
    RemoteVM vm;
    String beanId;
    String uuid;

    /** A page of RemoteVM, rendered, so that its beans have their ids. */
    void remote() throws Exception {
        host = host(WINDOW + "viewModel=\"@id('vm') @init('" + RemoteVM.class.getName() + "')\"/>");
        // The bean property's $id$ is pulled from the rendered output, so later requests can name
        // that bean by its id.
        Matcher m = Pattern.compile("\"bean\":\\{\"\\$id\\$\":\"(\\w+)\"").matcher(host.render());
        assertTrue(m.find());
        beanId = m.group(1);
        vm = (RemoteVM) host.find("win").getAttribute("vm");
        uuid = host.find("win").getUuid();
    }

    /**
     * Every command goes to win as an onBindCommand$x event, carrying the window's uuid next to
     * the command's own args.
     */
    String send(String cmd, String args) {
        return host.send("{\"id\":\"win\",\"command\":\"onBindCommand$x\",\"data\":{\"cmd\":\"" + cmd
                + "\",\"args\":{\"uuid\":\"" + uuid + "\"," + args + "}}}");
    }

    /**
     * This is the expected reply: a clientCommand for the window uuid, holding a JSON array of the
     * command name and its result, ended by a newline.
     */
    String reply(String cmd, String data) {
        return "clientCommand " + uuid + " [\"" + cmd + "\"," + data + "]\n";
    }

    /**
     * The cvp entries are expressions, so p evaluates to x. For example, vm.conv given 2.5 answers
     * "x:2.5".
     */
    static String conv(String cv, String value) {
        return "\"cv\":\"" + cv + "\",\"cvp\":{\"p\":\"'x'\",\"format\":\"'yyyy'\"},\"value\":" + value;
    }

    @Test
    public void evaluatesExpression() throws Exception {
        remote();
        assertEquals(reply("$rec$", "5"), send("$rec$", "\"el\":\"vm.a + vm.b\""));
    }

    @Test
    public void bindsEachAndStatusForOneCallOnly() throws Exception {
        remote();
        Component win = host.find("win");
        // The outer each attribute is set so the test can check that the call's temporary each
        // binding does not replace it.
        win.setAttribute("each", "outer");
        // each is bound to the status's current item {label: ink}. So each.label is "ink",
        // status.each.label is "ink" and status.index is 1, and += joins them into "inkink1".
        assertEquals(reply("$rec$", "\"inkink1\""), send("$rec$",
                "\"el\":\"each.label += status.each.label += status.index\",\"$eachName$\":\"each\","
                        + "\"$forEachStatusName$\":\"status\",\"$forEachStatus$\":{\"index\":1,\"current\":{\"label\":\"ink\"}}"));
        assertEquals("outer", win.getAttribute("each"));
        assertFalse(win.hasAttribute("status"));
    }

    @Test
    public void runsConverter() throws Exception {
        remote();
        // The tagged double is unwrapped to 2.5 before the converter prefixes it with the arg p.
        assertEquals(reply("$rcc$", "\"x:2.5\""), send("$rcc$", conv("vm.conv", "{\"_@t\":\"double\",\"_@n\":2.5}")));
        // With $tsc$ and a bean id, the reply is expected to be that bean's toString, "Bean pen".
        assertEquals(reply("$rcc$", "\"Bean pen\""), send("$rcc$", "\"cv\":\"$tsc$\",\"value\":\"" + beanId + "\""));
    }

    @Test
    public void unwrapsTaggedValuesAndBeans() throws Exception {
        remote();
        LocalDateTime t = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
        ZonedDateTime z = t.atZone(ZoneId.systemDefault());
        long n = z.toInstant().toEpochMilli();
        // Each row gives the type tag, the number sent and the Java value expected. All the date
        // kinds share one epoch-millisecond value, built in the system time zone.
        Object[][] cases = {{"date", n, new Date(n)}, {"date$ld", n, t.toLocalDate()}, {"date$ldt", n, t},
                {"date$lt", n, t.toLocalTime()}, {"date$zdt", n, z}, {"double", 2.5, 2.5}, {"float", 2.5, 2.5f}};
        for (Object[] c : cases) {
            send("$rcc$", conv("vm.conv", "{\"_@t\":\"" + c[0] + "\",\"_@n\":" + c[1] + "}"));
            assertEquals(c[2], vm.last, (String) c[0]);
        }
        // A null date reaches the converter as null, so it answers IGNORED_VALUE and the reply is
        // empty.
        assertEquals("", send("$rcc$", conv("vm.conv", "{\"_@t\":\"date\",\"_@n\":null}"))); // IGNORED_VALUE
        assertNull(vm.last);
        // A $id$ sent with property values must reach the converter as a Bean whose label is
        // "ink".
        send("$rcc$", conv("vm.conv", "{\"$id$\":\"" + beanId + "\",\"label\":\"ink\"}"));
        assertEquals("ink", ((Bean) vm.last).getLabel());
    }

    @Test
    public void looksUpConverterNamesOwnFirstThenSystem() throws Exception {
        remote();
        // The quoted name is itself an expression, which evaluates to the converter name
        // listModel.
        String args = conv("'listModel'", "[\"a\",\"b\"]");
        // Before the composer has its own listModel, a converter by that name elsewhere answers
        // with a result holding size 2.
        assertTrue(send("$rcc$", args).contains("\"size\":2"));
        ((ClientBindComposer<?>) host.find("win").getAuService()).addConverter("listModel", vm.getConv());
        // Once added, the composer's own converter is used instead, so the raw list reaches
        // vm.last.
        send("$rcc$", args);
        assertEquals(List.of("a", "b"), vm.last);
        UiException e = assertThrows(UiException.class, () -> send("$rcc$", args.replace("listModel", "nope")));
        assertEquals("Cannot find converter: nope", e.getMessage());
    }

    @Test
    public void createsNestedViewModel() throws Exception {
        remote();
        Component win = host.find("win");
        // Given a class name, $cvc$ adds a child component that holds an InnerVM under vmId and
        // has its own AuService.
        String r = send("$cvc$", "\"vmId\":\"inner\",\"vm\":\"" + InnerVM.class.getName() + "\",\"execArgs\":{\"from\":\"win\"}");
        Component inner = win.getChildren().get(0);
        assertInstanceOf(InnerVM.class, inner.getAttribute("inner"));
        assertNotSame(win.getAuService(), inner.getAuService());
        // The reply carries the new view model, with its $id$ and the from value, together with
        // the child's uuid.
        assertTrue(r.matches("clientCommand " + uuid + " \\[\"\\$cvc\\$\",\\{\"vm\":\\{\"inner\":\\{\"\\$id\\$\":\"\\w+\",\"from\":\"win\"}},"
                + "\"uuid\":\"" + inner.getUuid() + "\"}]\n"), r);
        // Given a bean id instead of a class, the existing bean itself becomes the second child's
        // view model.
        send("$cvc$", "\"vmId\":\"b\",\"vm\":{\"$id$\":\"" + beanId + "\"}");
        assertSame(vm.getBean(), win.getChildren().get(1).getAttribute("b"));
    }
}
