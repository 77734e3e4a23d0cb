// Stand-in for the portal's marker interface of entities kept in XML files (host side).
package com.vmops.model;

import java.io.Serializable;

public interface XMLEntityBase extends Serializable {
}
