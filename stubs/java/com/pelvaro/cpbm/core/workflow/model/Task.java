// Stand-in for the portal core's task entity (host side): work a person does for a business transaction.
package com.pelvaro.cpbm.core.workflow.model;

import com.vmops.model.Authority;
import com.vmops.model.EntityBase;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tasks")
public class Task implements EntityBase {

    private static final long serialVersionUID = 1L;

    public enum State {
        PENDING, SUCCESS, FAILURE, TERMINATED
    }

    public enum DisplayMode {
        NAVIGATE, POPUP
    }

    @Id
    @GeneratedValue
    private Long id;

    private String type;

    @ManyToOne
    private Tenant tenant;

    @ManyToOne
    private User user;

    @ManyToOne
    private BusinessTransaction businessTransaction;

    @Enumerated(EnumType.STRING)
    private State state;

    @ManyToOne
    private Authority actorRole;

    @Enumerated(EnumType.STRING)
    private DisplayMode displayMode;

    private String memo;

    public Task() {
    }

    public Task(String type, Tenant tenant, User user, BusinessTransaction businessTransaction, State state,
            Authority actorRole, DisplayMode displayMode) {
        this.type = type;
        this.tenant = tenant;
        this.user = user;
        this.businessTransaction = businessTransaction;
        this.state = state;
        this.actorRole = actorRole;
        this.displayMode = displayMode;
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @Override
    public String toString() {
        return "Task [id=" + id + ", type=" + type + ", state=" + state + "]";
    }
}
