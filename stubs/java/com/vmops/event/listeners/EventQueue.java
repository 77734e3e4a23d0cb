// Stand-in for the portal's event queue (host side): holds the published portal events until flush hands them
// on (here: logs them) or clear drops them.
package com.vmops.event.listeners;

import com.vmops.event.PortalEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;

public class EventQueue implements ApplicationListener<PortalEvent> {

    private static Logger logger = Logger.getLogger(EventQueue.class);

    private final List<PortalEvent> events = new ArrayList<PortalEvent>();

    @Override
    public synchronized void onApplicationEvent(PortalEvent event) {
        events.add(event);
    }

    public synchronized void flush() {
        for (PortalEvent event : events) {
            logger.info("Event: " + event);
        }
        events.clear();
    }

    public synchronized void clear() {
        events.clear();
    }
}
