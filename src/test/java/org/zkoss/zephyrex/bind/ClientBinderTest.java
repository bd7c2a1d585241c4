/*
 * Checks ClientBindComposer end to end: each test writes a ZUL page into a temporary folder,
 * renders it with PageHost and sends JSON requests, then checks what the view model logged and
 * what text the host sent back. The host helper must run first, because the view model and binder
 * are only reachable as attributes of the rendered windows. Requests are written with single
 * quotes and turned into JSON by swapping in double quotes. The tests rebuild a bean's client id
 * the same way the pushed JSON does: its identity hash code, unsigned, in base 36.
 */
package org.zkoss.zephyrex.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.bind.annotation.AutoNotifyChange;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.GlobalCommand;
import org.zkoss.bind.annotation.MatchMedia;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.UploadEvent;

import example.PageHost;

public class ClientBinderTest {
    /**
     * A fresh directory per test, so the page.zul written by host never carries over between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Only add and upload are listed, so a plain "hidden" command goes unhandled while the
     * compound and media forms still reach it.
     */
    @ToServerCommand({"add", "upload"})
    public static class VM {
        // Each handler appends one entry, in call order; the tests compare the whole list.
        public final List<String> log = new ArrayList<>();
        private String name = "Ada";
        // The public constructor builds exactly one child through VM(false), whose own child is
        // null, so the pushed child JSON ends in "child":null.
        private final VM child;

        public VM() {
            this(true);
        }

        VM(boolean withChild) {
            child = withChild ? new VM(false) : null;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public VM getChild() {
            return child;
        }

        // Both listed properties are expected as separate update@vm entries after add runs.
        @Command
        @NotifyChange({"name", "child"})
        public void add(@BindingParam("n") int n) {
            log.add("add " + n);
            name = "Bo";
        }

        @Command
        public void hidden() {
            log.add("hidden");
        }

        // Reached by sending the media query text itself as the cmd value.
        @MatchMedia("(max-width: 500px)")
        public void narrow() {
            log.add("narrow");
        }

        // Reached through onBindGlobalCommand; with two windows each view model logs it once.
        @GlobalCommand
        public void reset() {
            log.add("reset");
        }

        // The test expects getData() to print as the request's data map, "{cmd=upload, args={}}".
        @Command
        public void upload(UploadEvent event) {
            log.add(event.getName() + " " + event.getData());
        }
    }

    /**
     * The wildcard lets any command through, and the auto-notify test expects every setter call to
     * push an update, inside a command or outside one.
     */
    @AutoNotifyChange
    @ToServerCommand("*")
    public static class AutoVM {
        private String name = "Ada";
        private int clicks;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getClicks() {
            return clicks;
        }

        public void setClicks(int clicks) {
            this.clicks = clicks;
        }

        @Command
        public void click(@BindingParam("by") int by) {
            // Changes go through the setters, and the test expects both clicks and name to be
            // pushed from this one command.
            setClicks(getClicks() + by);
            setName("clicked by " + by);
        }
    }

    /**
     * Writes one window per index, w0 to w(windows-1), each binding vm to a new instance of the
     * given class; for example, windows=2 gives w0 and w1, each with its own view model.
     */
    PageHost host(Class<?> vm, int windows) throws Exception {
        File file = dir.resolve("page.zul").toFile();
        // The %d is filled with the loop index by String.format below.
        String win = "<window id='w%d' apply='org.zkoss.zephyrex.bind.ClientBindComposer' viewModel=\"@id('vm') @init('"
                + vm.getName() + "')\"/>";
        StringBuilder page = new StringBuilder("<zk>");
        for (int i = 0; i < windows; i++)
            page.append(String.format(win, i));
        Files.writeString(file.toPath(), page.append("</zk>").toString());
        PageHost host = new PageHost(file);
        host.render();
        return host;
    }

    static String request(String command, String cmd, String args) {
        // The target window is always w0, and args is spliced in raw, so it must already be JSON
        // object text.
        return "{'id':'w0','command':'" + command + "','data':{'cmd':'" + cmd + "','args':" + args + "}}";
    }

    @Test
    public void runsAllowedCommandAndPushesNotifiedProperties() throws Exception {
        PageHost host = host(VM.class, 1);
        VM vm = (VM) host.find("w0").getAttribute("vm");
        // The value 2 reaches add through @BindingParam("n"), so the log reads "add 2".
        String out = host.send(request("onBindCommand$add", "add", "{'n':2}").replace('\'', '"'));
        assertEquals(List.of("add 2"), vm.log);
        String uid = Integer.toUnsignedString(System.identityHashCode(vm), 36);
        assertTrue(out.contains("[\"update@vm\",\"name\",{'$id$':'" + uid + "','name':\"Bo\"}]"), out);
        assertTrue(out.contains("[\"update@vm\",\"child\",{'$id$':'" + uid + "','child':{\"$id$\":"), out);
        // After the updates, the reply ends with a clientCommand on the window's uuid, echoing the
        // command name with a null result.
        assertTrue(out.endsWith("clientCommand " + host.find("w0").getUuid() + " [\"add\",null]\n"), out);
        // a compound command and a match-media one skip the @ToServerCommand check
        host.send(request("onBindCommand$hidden", "hidden$__$x", "{}").replace('\'', '"'));
        host.send(request("onBindCommand$narrow", "(max-width: 500px)", "{}").replace('\'', '"'));
        assertEquals(List.of("add 2", "hidden", "narrow"), vm.log);
    }

    @Test
    public void leavesCommandNotAllowedUnhandled() throws Exception {
        PageHost host = host(VM.class, 1);
        String out = host.send(request("onBindCommand$hidden", "hidden", "{}").replace('\'', '"'));
        // The whole reply is "not handled", and the log stays empty.
        assertEquals("not handled\n", out);
        assertTrue(((VM) host.find("w0").getAttribute("vm")).log.isEmpty());
    }

    @Test
    public void postsGlobalCommandToEveryBinder() throws Exception {
        PageHost host = host(VM.class, 2);
        host.send(request("onBindGlobalCommand$reset", "reset", "{}").replace('\'', '"'));
        assertEquals(List.of("reset"), ((VM) host.find("w0").getAttribute("vm")).log);
        assertEquals(List.of("reset"), ((VM) host.find("w1").getAttribute("vm")).log);
    }

    @Test
    public void givesUploadCommandItsEvent() throws Exception {
        PageHost host = host(VM.class, 1);
        // The onBindCommandUpload$ prefix is what hands the handler an UploadEvent.
        host.send(request("onBindCommandUpload$upload", "upload", "{}").replace('\'', '"'));
        assertEquals(List.of("upload {cmd=upload, args={}}"), ((VM) host.find("w0").getAttribute("vm")).log);
    }

    @Test
    public void pushesChangesOfBeansSentToTheClientOnly() throws Exception {
        PageHost host = host(VM.class, 1);
        VM vm = (VM) host.find("w0").getAttribute("vm");
        ClientBinder binder = (ClientBinder) host.find("w0").getAttribute("binder");
        // Making a new Execution current lets notifyChange responses be read back from
        // exec.getResponses().
        Execution exec = new Execution(host.desktop);
        Executions.setCurrent(exec);
        binder.notifyChange(vm.getChild(), ".");
        // This bean was never sent to the client, so it adds no response; only the child's "."
        // notification counts, hence size 1.
        binder.notifyChange(new VM(false), "name");
        assertEquals(1, exec.getResponses().size());
        String out = exec.getResponses().get(0).toString();
        String uid = Integer.toUnsignedString(System.identityHashCode(vm.getChild()), 36);
        // A "." notification sends the whole child bean: its empty log, name Ada and null child.
        assertTrue(out.contains("[\"update@vm\",\".\",{\"$id$\":\"" + uid + "\",\"log\":[],\"name\":\"Ada\",\"child\":null}]"), out);
    }

    @Test
    public void autoNotifyProxyPushesSetterChanges() throws Exception {
        PageHost host = host(AutoVM.class, 1);
        AutoVM vm = (AutoVM) host.find("w0").getAttribute("vm");
        String uid = Integer.toUnsignedString(System.identityHashCode(vm), 36);
        // setters that the view model's own command calls
        String out = host.send(request("onBindCommand$click", "click", "{'by':4}").replace('\'', '"'));
        assertTrue(out.contains("[\"update@vm\",\"clicks\",{'$id$':'" + uid + "','clicks':4}]"), out);
        assertTrue(out.contains("[\"update@vm\",\"name\",{'$id$':'" + uid + "','name':\"clicked by 4\"}]"), out);
        // Outside any request, a direct setter call on the view model still queues an update in
        // the current execution.
        Execution exec = new Execution(host.desktop);
        Executions.setCurrent(exec);
        vm.setName("Cy");
        assertEquals("Cy", vm.getName());
        assertFalse(exec.getResponses().isEmpty());
        assertTrue(exec.getResponses().get(0).toString().contains("\"update@vm\",\"name\",{'$id$':'" + uid + "','name':\"Cy\"}"));
    }
}
