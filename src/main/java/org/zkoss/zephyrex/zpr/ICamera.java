/*
 * An immutable camera description holds only an id and action handlers, assembled through a
 * Builder whose build takes an unmodifiable copy of the action list.
 */
package org.zkoss.zephyrex.zpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zkoss.zephyr.util.ActionHandler;
import org.zkoss.zephyr.zpr.IComponent;

/**
 * An immutable description of a camera widget, built with {@link Builder}.
 */
public class ICamera implements IComponent {
    private final String _id;
    private final List<ActionHandler> _actions;

    private ICamera(Builder builder) {
        _id = builder._id;
        // The list is copied before wrapping, so actions added to the builder after build do not
        // show up here.
        _actions = Collections.unmodifiableList(new ArrayList<>(builder._actions));
    }

    public String getId() {
        return _id;
    }

    public List<ActionHandler> getActions() {
        return _actions;
    }

    /**
     * Builds a camera description, from scratch or from another one.
     */
    public static class Builder {
        private String _id;
        private final List<ActionHandler> _actions = new ArrayList<>();

        /**
         * The id is overwritten, but the actions are appended to any already added, so calling
         * from twice doubles them.
         */
        public Builder from(ICamera camera) {
            _id = camera._id;
            _actions.addAll(camera._actions);
            return this;
        }

        public Builder setId(String id) {
            _id = id;
            return this;
        }

        public Builder addActions(ActionHandler... actions) {
            _actions.addAll(Arrays.asList(actions));
            return this;
        }

        public ICamera build() {
            return new ICamera(this);
        }
    }
}
