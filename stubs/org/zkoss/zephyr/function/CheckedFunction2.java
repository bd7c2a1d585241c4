/* Stand-in for the stateless API's CheckedFunction2: a two-argument function that may throw. */
package org.zkoss.zephyr.function;

@FunctionalInterface
public interface CheckedFunction2<A, B, R> {
    R apply(A a, B b) throws Throwable;
}
