// Stand-in for the portal's entity marker interface (host side, not part of the workflow bundle).
package com.vmops.model;

import java.io.Serializable;

public interface EntityBase extends Serializable {
}
