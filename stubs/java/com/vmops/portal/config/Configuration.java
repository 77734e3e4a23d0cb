// Stand-in for the portal's application configuration (host side): default locale and email aliases.
package com.vmops.portal.config;

import java.util.EnumMap;
import java.util.Map;

/**
 * In-memory locale and alias addresses; an unset alias gives null.
 */
public class Configuration {

    private String defaultLocale;
    private final Map<EmailAlias, String> emailAliases = new EnumMap<EmailAlias, String>(EmailAlias.class);

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(String defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    public String getEmailAlias(EmailAlias alias) {
        return emailAliases.get(alias);
    }

    public void setEmailAliases(Map<EmailAlias, String> emailAliases) {
        this.emailAliases.putAll(emailAliases);
    }
}
