/* Stand-in for the framework's AuService: handles a client request sent to a component. */
package org.zkoss.zk.au;

public interface AuService {
    /** Whether the request was handled. */
    boolean service(AuRequest request, boolean everError);
}
