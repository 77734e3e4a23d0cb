// Stand-in for the portal's application event (host side): a source object, the acting user and a payload.
package com.vmops.event;

import com.vmops.model.User;

import org.springframework.context.ApplicationEvent;

public class PortalEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final User actor;
    private final Object payload;

    public PortalEvent(Object source, User actor, Object payload) {
        super(source);
        this.actor = actor;
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "PortalEvent [source=" + getSource() + ", actor=" + actor + ", payload=" + payload + "]";
    }
}
