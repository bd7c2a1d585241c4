/*
 * Checks that templates under a ClientBindComposer window are rendered into client widget code.
 * The cases cover zhtml and native elements, bound inputs, apply, zk forEach/switch/if/unless
 * blocks and src templates, and components built from another page through "$ctc$". host writes
 * page.zul with a div whose children load vm.items through the given template; each test then
 * renders or sends. assertHas looks for each expected fragment on its own, so the parts may come
 * in any order.
 */
package org.zkoss.zephyrex.ui.sys;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.PageHost;

public class HtmlTemplateRendersTest {
    @TempDir
    Path dir;

    /** The page host on a window with the example's view model and a bound div with the template. */
    PageHost host(String template) throws Exception {
        Files.writeString(dir.resolve("page.zul"), "<zk xmlns:n='native' xmlns:h='zhtml'><window id='win'"
                + " apply='org.zkoss.zephyrex.bind.ClientBindComposer' viewModel=\"@id('vm') @init('example.ItemsVM')\">"
                + "<div children='@load(vm.items)'><template name='children'>" + template + "</template></div></window></zk>");
        // Nothing is rendered here; the caller either calls render() or sends a request.
        return new PageHost(dir.resolve("page.zul").toFile());
    }

    static void assertHas(String out, String... parts) {
        for (String part : parts)
            assertTrue(out.contains(part), part + " in " + out);
    }

    @Test
    public void rendersTemplateToWidgetCode() throws Exception {
        // A zhtml paragraph, a native list wrapping a bound textbox, an intbox saved after
        // addItem, and an apply with one static and one loaded argument.
        String out = host("<h:p class='c'>Hi</h:p><n:ul><n:li><textbox value='@bind(vm.name)' mold='rounded'/></n:li></n:ul>"
                + "<intbox value=\"@bind(vm.count, after='addItem')\"/>"
                + "<apply templateURI='t.zul' n='${vm.name}' v='@load(vm.price)'/>").render();
        // Native markup folds into prolog and epilog strings, zhtml elements get a $uuid$ id, and
        // bindings are listed under '@save' and '@load'. The apply's ${vm.name} is evaluated to
        // Ada at render time, while v stays a @load.
        assertHas(out, "'$templates$':{'children':[['zephyrex.TemplateInfo',{name:'children'},[['zhtml.Widget',"
                        + "{prolog:'<p class=\"c\" id=\"$uuid$\">',epilog:'</p>',class:'c'},[['zhtml.Text',{value:'Hi'},[]]]],",
                "['zk.Native',{prolog:'<ul><li>',epilog:'<\\/li><\\/ul>'},[['zul.inp.Textbox',{mold:'rounded',"
                        + "'@save':{'value':[{'value':['vm.name'],'SAVE_EVENT':['onChange']}]},'@load':{'value':[{'value':['vm.name'],",
                "'LOAD_TYPE':['java.lang.String']}]}},[],'rounded']]],",
                "['zul.inp.Intbox',{'@save':{'value':[{'value':['vm.count'],'after':['\\'addItem\\''],'SAVE_EVENT':['onChange']}]},"
                        + "'@load':{'value':[{'LOAD_REPLACEMENT':['rawValue'],'after':['\\'addItem\\''],'value':['vm.count'],"
                        + "'LOAD_TYPE':['java.lang.Integer']}]}},[]],",
                "['zephyrex.ApplyInfo',{n:'Ada',templateURI:'t.zul','@load':{'v':[{'value':['vm.price']}]}},[]]]]]}",
                "'$depends$':['zhtml','zul.inp']");
    }

    @Test
    public void createsTemplateComponentsFromPageWithQueryArgs() throws Exception {
        PageHost host = host("");
        // t.zul is written after the host exists but before the "$ctc$" request that loads it.
        Files.writeString(dir.resolve("t.zul"), "<zk xmlns:n='native'><n:table><n:tr forEach='${arg.rows}'><n:td>${each}</n:td>"
                + "</n:tr></n:table><button label='Add' onClick=\"@command('addItem')\"/></zk>");
        // The query rows=a,b arrives as arg.rows, so forEach emits one table row for a and one for
        // b.
        String out = host.send("{'id':'win','command':'onBindCommand$c','data':{'cmd':'$ctc$','args':{'uri':'t.zul?rows=a,b'}}}"
                .replace('\'', '"'));
        assertHas(out, "clientCommand z", " [\"$ctc$\",['zul.wgt.NoDOM',{",
                "'$templates$':{'':[['zephyrex.TemplateInfo',{name:''},[['zk.Native',{prolog:"
                        + "'<table><tr><td>a<\\/td><\\/tr><tr><td>b<\\/td><\\/tr>',epilog:'<\\/table>'},[]],"
                        + "['zul.wgt.Button',{label:'Add','@command':{'onClick':{'value':['\\'addItem\\'']}}},[]]]]]}",
                "'$depends$':['zul.wgt']},[]]]");
    }

    @Test
    public void rendersSwitchForEachOrphanNativeTextAndSrcTemplate() throws Exception {
        Files.writeString(dir.resolve("row.zul"), "<n:i xmlns:n='native' title='${vm.name}'>row</n:i>");
        // The case value lists a literal and a /…/ pattern; the expected output shows one item
        // taking that case and another falling to the default block.
        String out = host("<zk forEach='${vm.items}'><zk switch='${each.label}'><zk case='x, /p.n/'><n:b>P ${each.count}</n:b></zk>"
                + "<zk><n:i>${each.label}</n:i></zk></zk></zk><h:br/>"
                + "<n:p>Hi <zk if='${vm.price > 9}'><n:b>dear</n:b></zk><zk unless='${true}'>no</zk> ${vm.name}</n:p>"
                + "<template name='t' src='row.zul'/>").render();
        assertHas(out, "[['zephyrex.ZkInfo',{},[['zephyrex.ZkInfo',{},[['zk.Native',{prolog:'<b>P 2',epilog:'<\\/b>'},[]]]],"
                        + "['zephyrex.ZkInfo',{},[['zk.Native',{prolog:'<i>ink',epilog:'<\\/i>'},[]]]]]],",
                "['zhtml.Widget',{prolog:'<br id=\"$uuid$\"/>',epilog:'',},[]],",
                "['zk.Native',{prolog:'<p>Hi <b>dear<\\/b> Ada',epilog:'<\\/p>'},[]],",
                "['zephyrex.TemplateInfo',{name:'t'},[['zk.Native',{prolog:'<i title=\\\"Ada\\\">row',epilog:'<\\/i>'},[]]]]]]]}");
    }
}
