// Stand-in for the portal's product bundle (host side), identified by its name.
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ProductBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "product_bundle")
    private String name;

    public ProductBundle() {
    }

    public ProductBundle(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProductBundle && java.util.Objects.equals(name, ((ProductBundle) obj).name);
    }
}
