/* Stand-in for the framework's UploadEvent: an upload request's event, its data being the request's. */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class UploadEvent extends Event {
    public UploadEvent(String name, Component target, Object data) {
        super(name, target, data);
    }

    public static UploadEvent getUploadEvent(String name, Component target, AuRequest request) {
        return new UploadEvent(name, target, request.getData());
    }
}
