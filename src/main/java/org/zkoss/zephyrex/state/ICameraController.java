/*
 * Controls a camera component from the server: the controller rebuilds the ICamera with an id and
 * an onStateChange action, then sends client invoke commands (start, stop, pause, resume, snapshot
 * and others) through UiAgentCtrl.response under the "ctrl" key. _currentState changes only when
 * the client reports a state change, so the state queries reflect the last reported state.
 */
package org.zkoss.zephyrex.state;

import java.util.Objects;

import org.zkoss.lang.Strings;
import org.zkoss.zephyr.action.data.StateChangeData;
import org.zkoss.zephyr.annotation.Action;
import org.zkoss.zephyr.ui.Locator;
import org.zkoss.zephyr.ui.UiAgentCtrl;
import org.zkoss.zephyr.util.ActionHandler;
import org.zkoss.zephyr.util.Oid;
import org.zkoss.zephyrex.zpr.ICamera;
import org.zkoss.zk.au.out.AuInvoke;

public class ICameraController {

    private ICamera _owner;
    private final Locator _locator;

    /**
     * State codes compared against the value the client sends in onStateChange.
     */
    private static final int STOP = 0;
    private static final int START = 1;
    private static final int PAUSE = 2;
    private static final int RESUME = 3;

    private int _currentState = STOP;

    /**
     * Creates a new instance.
     */
    private ICameraController(ICamera owner) {
        Objects.requireNonNull(owner);

        final ICamera.Builder builder = new ICamera.Builder().from(owner);

        // An id is generated when the owner has none, so _locator can find the component.
        if (Strings.isEmpty(owner.getId())) {
            builder.setId(Oid.generate(owner));
        } else {
            builder.setId(owner.getId());
        }

        _owner = builder.addActions(ActionHandler.of(this::doStateChange)).build();
        _locator = Locator.of(_owner);
    }

    public void start() {
        // The check uses the last reported state; since it isn't changed here, calling start again
        // before the client reports sends the command again.
        if (_currentState != START)
            UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "start"));
    }

    public void start(double dueTime) {
        if (_currentState != START)
            UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "start", dueTime));
    }

    public void stop() {
        if (_currentState != STOP)
            UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "stop"));
    }

    public void pause() {
        if (_currentState != PAUSE)
            UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "pause"));
    }

    public void resume() {
        if (_currentState != RESUME)
            UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "resume"));
    }

    /**
     * These commands are sent whatever the current state.
     */
    public void requestCamera() {
        UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "requestCamera"));
    }

    public void stopStreaming() {
        UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "stopStreaming"));
    }

    public void snapshot() {
        UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "snapshot"));
    }

    public void snapshot(double dueTime) {
        UiAgentCtrl.response("ctrl", new AuInvoke(_locator.toComponent(), "snapshot", dueTime));
    }

    @Action(type = "onStateChange")
    public void doStateChange(StateChangeData data) {
        // The only place the state changes; an unknown code is stored as is and matches none of
        // the queries.
        _currentState = data.getState();
    }

    public static ICameraController of(ICamera owner) {
        return new ICameraController(owner);
    }

    /**
     * Returns the owner built in the constructor, which carries the state-change action.
     */
    public ICamera build() {
        return _owner;
    }

    public boolean isStopped() {
        return _currentState == STOP;
    }

    public boolean isPaused() {
        return _currentState == PAUSE;
    }

    /**
     * Resuming counts as recording, the same as starting.
     */
    public boolean isRecording() {
        return _currentState == START || _currentState == RESUME;
    }
}
