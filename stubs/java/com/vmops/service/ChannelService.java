// Stand-in for the portal's channel service (host side): the current revision of each channel, by channel name.
package com.vmops.service;

import com.vmops.model.Channel;
import com.vmops.model.ChannelRevision;
import com.vmops.model.Tenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelService {

    private final Map<String, ChannelRevision> currentRevisions = new ConcurrentHashMap<String, ChannelRevision>();

    /** @return the current revision of the tenant's channel; a channel seen first gets an empty one */
    public ChannelRevision getCurrentChannelRevisionForTenant(Tenant tenant) {
        Channel channel = tenant.getSourceChannel();
        return currentRevisions.computeIfAbsent(channel == null ? "" : channel.getName(), name -> new ChannelRevision());
    }
}
