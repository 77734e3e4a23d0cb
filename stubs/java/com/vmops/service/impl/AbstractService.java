// Stand-in for the portal's base class of services (host side); the bundle's services extend it.
package com.vmops.service.impl;

public abstract class AbstractService {
}
