/* Stand-in for the stateless API's CheckedConsumer2: a two-argument consumer that may throw. */
package org.zkoss.zephyr.function;

@FunctionalInterface
public interface CheckedConsumer2<A, B> {
    void accept(A a, B b) throws Throwable;
}
