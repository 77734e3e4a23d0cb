/*
 * Contract for XML DAOs that report which XMLEntityBase subtype they persist.
 */
package com.pelvaro.cpbm.workflow.persistence.xml;

import com.vmops.model.XMLEntityBase;

public interface GenericXMLDAO<T extends XMLEntityBase, E> {

    public Class<T> getPersistentClass();

}
