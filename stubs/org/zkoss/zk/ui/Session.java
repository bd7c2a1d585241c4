/* Stand-in for the framework's Session (only its type is used here: there are no sessions). */
package org.zkoss.zk.ui;

public class Session {
}
