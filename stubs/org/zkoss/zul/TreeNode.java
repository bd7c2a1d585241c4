/* Stand-in for the framework's TreeNode (only its type is used here). */
package org.zkoss.zul;

public interface TreeNode<E> {
}
