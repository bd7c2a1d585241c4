/*
 * Stand-in for the framework's Execution: one client request, as a thread-bound object holding
 * attributes, pushed args, posted events, the desktop and the responses.
 */
package org.zkoss.zk.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.Parser;
import org.zkoss.zk.ui.sys.ComponentCtrl;

public class Execution {
    private final Desktop _desktop;
    private final Map<String, Object> _attrs = new HashMap<>();
    private final Deque<Map<?, ?>> _args = new ArrayDeque<>();
    private final Deque<Event> _events = new ArrayDeque<>();
    private final Map<Object, AuResponse> _responses = new LinkedHashMap<>();

    public Execution(Desktop desktop) {
        _desktop = desktop;
    }

    public Desktop getDesktop() {
        return _desktop;
    }

    public Object getAttribute(String name) {
        return _attrs.get(name);
    }

    public Object setAttribute(String name, Object value) {
        return _attrs.put(name, value);
    }

    public Object removeAttribute(String name) {
        return _attrs.remove(name);
    }

    public void pushArg(Map<?, ?> arg) {
        _args.push(arg);
    }

    public void popArg() {
        _args.pop();
    }

    /** The args last pushed, or an empty map. */
    public Map<?, ?> getArg() {
        return _args.isEmpty() ? Collections.emptyMap() : _args.peek();
    }

    /** Parses the page at the web app's path. */
    public PageDefinition getPageDefinition(String uri) {
        try {
            return new Parser(_desktop.getWebApp(), null).parse(_desktop.getWebApp().getResource(uri), uri);
        } catch (Exception e) {
            throw UiException.Aide.wrap(e);
        }
    }

    public void postEvent(Event event) {
        _events.add(event);
    }

    /** Hands each posted event, those posted meanwhile included, to its target. */
    public void processEvents() {
        for (Event event; (event = _events.poll()) != null; )
            ((ComponentCtrl) event.getTarget()).service(event);
    }

    public void addResponse(AuResponse response) {
        _responses.put(new Object(), response);
    }

    /** Adds a response that replaces any earlier one under the same key. */
    public void addResponse(String key, AuResponse response) {
        _responses.remove(key);
        _responses.put(key, response);
    }

    public List<AuResponse> getResponses() {
        return new ArrayList<>(_responses.values());
    }
}
