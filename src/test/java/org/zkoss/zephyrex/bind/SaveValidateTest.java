/*
 * Checks save and validation requests against a window whose view model extends PersonVM, with
 * validation messages bound as vmsgs and an intbox named age. Before each test, open writes and
 * renders the page, then keeps the view model and the intbox uuid. The send helper adds the outer
 * braces around args. saveAge pairs a "$ubc$" save of age with a validator entry whose min
 * argument is the literal 0, and points the messages at the intbox value. The assertions show the
 * inherited state the tests start from: age 36, a person "Ada Lovelace", and a greeting built from
 * the name.
 */
package org.zkoss.zephyrex.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.zk.ui.Component;

import example.PageHost;
import example.PersonVM;

public class SaveValidateTest {
    @TempDir
    Path dir;
    PageHost host;
    VM vm;
    /**
     * The intbox's uuid, not a number; messages in the vmsgs update are keyed by it.
     */
    String age;

    public static class VM extends PersonVM {
        /**
         * HashMap copies make the inner map writable, so a save along the path ['ui','theme'] can
         * put into it; a bare Map.of map would reject the write.
         */
        public final Map<String, Object> prefs = new HashMap<>(Map.of("ui", new HashMap<>(Map.of("theme", "light"))));

        public Map<String, Object> getPrefs() {
            return prefs;
        }

        /**
         * Passes values to the UI unchanged and upper-cases them toward the bean; the test saves
         * "bo" and expects "BO" stored and echoed back.
         */
        public Converter<String, String, Component> getUpper() {
            return new Converter<>() {
                public String coerceToUi(String value, Component comp, BindContext ctx) {
                    return value;
                }

                public String coerceToBean(String value, Component comp, BindContext ctx) {
                    return value.toUpperCase();
                }
            };
        }
    }

    @BeforeEach
    void open() throws Exception {
        File file = dir.resolve("page.zul").toFile();
        Files.writeString(file.toPath(), "<zk><window id='win' apply='org.zkoss.zephyrex.bind.ClientBindComposer' viewModel=\"@id('vm') @init('"
                + VM.class.getName() + "')\" validationMessages=\"@id('vmsgs')\"><intbox id='age'/></window></zk>");
        host = new PageHost(file);
        host.render();
        vm = (VM) host.find("win").getAttribute("vm");
        age = host.find("age").getUuid();
    }

    static String uid(Object bean) {
        return Integer.toUnsignedString(System.identityHashCode(bean), 36);
    }

    String send(String cmd, String args) {
        return host.send(("{'id':'win','command':'onBindCommand$x','data':{'cmd':'" + cmd + "','args':{" + args + "}}}")
                .replace('\'', '"'));
    }

    String saveAge(Object value) {
        // value is spliced in raw, so a number or null reaches the request as a JSON literal.
        return send("$ubc$", "'$ubd$':{'$id$':'" + uid(vm) + "','prop':'age','value':" + value
                + "},'$vbd$':{'value':['vm.ageValidator'],'min':['0']},'$vbp$':{'uuid':'" + age + "','field':'value'}");
    }

    @Test
    public void savesValueAndNotifiesDependentProperty() {
        String out = send("$ubc$", "'$ubd$':{'$id$':'" + uid(vm) + "','prop':'name','value':'Bob'}");
        assertEquals("Bob", vm.getName());
        assertTrue(out.contains("[\"update@vm\",\"greeting\",{'$id$':'" + uid(vm) + "','greeting':\"Hello Bob\"}]"), out);
    }

    @Test
    public void validatesValueWithEvaluatedArgs() {
        // Here min is the expression vm.age, evaluated to the current age of 36, so 30 fails and
        // 36 passes.
        String check = "'$vbd$':{'value':['vm.ageValidator'],'min':['vm.age']},'$vbp$':{'$id$':'" + uid(vm)
                + "','prop':'age','uuid':'" + age + "','field':'value','value':'%s'}";
        assertTrue(send("$vbc$", check.formatted("30")).endsWith("[\"$vbc$\",false]\n"));
        assertTrue(send("$vbc$", check.formatted("36")).endsWith("[\"$vbc$\",true]\n"));
        assertEquals(36, vm.getAge());
    }

    @Test
    public void savesFormWhenItsValidatorPasses() {
        // Each P becomes "$$" followed by the person's client id; %s and %1$s both take the same
        // first name.
        String form = ("'$ubd$':[{'$id$':'P','prop':'first','value':'%s'},{'$id$':'P','prop':'last','value':'Hopper'}],"
                + "'form':{'$id$':'P','first':'%1$s','last':'Hopper'},'$vbd$':{'value':['vm.personValidator']}")
                .replace("P", "$$" + uid(vm.getPerson()));
        // A blank first name fails personValidator, so neither field is saved and Ada Lovelace
        // stays.
        assertTrue(send("$fsc$", form.formatted(" ")).contains("[\"$fsc$\",false]"));
        assertEquals("Ada Lovelace", vm.getPerson().getFirst() + " " + vm.getPerson().getLast());
        String out = send("$fsc$", form.formatted("Grace"));
        assertEquals("Grace Hopper", vm.getPerson().getFirst() + " " + vm.getPerson().getLast());
        // On success the whole person is pushed as a "." update with both new names.
        assertTrue(out.endsWith("[\"update@vm\",\".\",{\"$id$\":\"" + uid(vm.getPerson())
                + "\",\"first\":\"Grace\",\"last\":\"Hopper\"}]\n"), out);
    }

    @Test
    public void savesNullNumberAsZeroMapAlongIndexPathAndSendsConvertedValueBack() {
        // A null saved into the int age is stored as 0.
        send("$ubc$", "'$ubd$':{'$id$':'" + uid(vm) + "','prop':'age','value':null}");
        assertEquals(0, vm.getAge());
        // A list prop is a path: the save walks into prefs.ui and sets theme there.
        String out = send("$ubc$", "'$ubd$':{'$id$':'" + uid(vm.prefs) + "','prop':['ui','theme'],'value':'dark'}");
        assertEquals("dark", ((Map<?, ?>) vm.prefs.get("ui")).get("theme"));
        // The save reply echoes the stored value.
        assertTrue(out.contains("[\"$ubc$\",\"dark\"]"), out);
        out = send("$ubc$", "'$ubd$':{'$id$':'" + uid(vm) + "','prop':'name','value':'bo'},'cv':'vm.upper','cvp':{},'uuid':'" + age + "'");
        assertEquals("BO", vm.getName());
        assertTrue(out.contains("[\"$ubc$\",\"BO\"]"), out);
    }

    @Test
    public void refusedValueStopsSaveAndItsMessagesComeAndGo() {
        // -3 breaks min 0, so age stays 36 and the reply is exactly a message update for the
        // intbox followed by a false result.
        String out = saveAge(-3);
        assertEquals(36, vm.getAge());
        assertEquals("invoke " + host.find("win").getUuid() + " [\"update@vmsg\",\"vmsgs\",{\"" + age
                + "\":[\"age must be at least 0\"]}]\nclientCommand " + host.find("win").getUuid() + " [\"$ubc$\",false]\n", out);
        // A valid 40 is saved, the intbox's messages are cleared to an empty list, and the result
        // is true.
        out = saveAge(40);
        assertEquals(40, vm.getAge());
        assertTrue(out.contains("[\"update@vmsg\",\"vmsgs\",{\"" + age + "\":[]}]"), out);
        assertTrue(out.endsWith("[\"$ubc$\",true]\n"), out);
    }
}
