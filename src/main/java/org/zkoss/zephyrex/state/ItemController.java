package org.zkoss.zephyrex.state;

import org.zkoss.zephyr.function.CheckedFunction2;

/**
 * A controller of a stateless component that shows the items of a model.
 *
 * @param <E> the type of the items given to the renderer
 * @param <M> the type of the model
 * @param <C> the type of the component description that build gives
 * @param <R> the type of what the renderer gives for an item
 */
public interface ItemController<E, M, C, R> {

    void setModel(M model);

    M getModel();

    /**
     * Sets the renderer, which gets an item and its index.
     */
    void setRenderer(CheckedFunction2<E, Integer, R> renderer);

    CheckedFunction2<E, Integer, R> getRenderer();

    /**
     * Builds the component description with the model's current data.
     */
    C build();

    /**
     * Clears the component's rendered items on the client.
     */
    void clear();
}
