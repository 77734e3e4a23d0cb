// Stand-in for the portal's sales channel (host side): its name and branding, kept with the tenant.
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

@Embeddable
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "channel_name")
    private String name;

    @Embedded
    private ChannelBrandingConfigurations channelBrandingConfigurations = new ChannelBrandingConfigurations();

    public Channel() {
    }

    public Channel(String name, String defaultLocale) {
        this.name = name;
        getChannelBrandingConfigurations().defaultLocale = defaultLocale;
    }

    public String getName() {
        return name;
    }

    public ChannelBrandingConfigurations getChannelBrandingConfigurations() {
        if (channelBrandingConfigurations == null) {
            channelBrandingConfigurations = new ChannelBrandingConfigurations();
        }
        return channelBrandingConfigurations;
    }

    @Embeddable
    public static class ChannelBrandingConfigurations implements Serializable {

        private static final long serialVersionUID = 1L;

        @Column(name = "channel_default_locale")
        private String defaultLocale;

        public String getDefaultLocale() {
            return defaultLocale;
        }
    }
}
