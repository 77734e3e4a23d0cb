// Stand-in for the portal's interface of bundle initializers (host side): the portal calls initialize at start.
package com.vmops.internal.service;

public interface CustomizationInitializerService {

    void initialize();
}
