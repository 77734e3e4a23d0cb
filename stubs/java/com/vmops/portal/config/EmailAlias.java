// Stand-in for the portal's email aliases (host side): names that stand for configured addresses.
package com.vmops.portal.config;

public enum EmailAlias {
    SUPPORT, FINANCE
}
