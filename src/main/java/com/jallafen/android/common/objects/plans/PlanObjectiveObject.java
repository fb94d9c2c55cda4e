/*
 * A stored plan objective: a name tied to a plan through the uid column, with an order used for
 * sorting. Equality and hashing use id and name only.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.PrimaryKey;

import java.io.Serializable;

public class PlanObjectiveObject extends Model implements Comparable<PlanObjectiveObject>, Serializable {
    /**
     * Holds the owning plan's uid; id and name are both marked as primary key, so together they
     * identify a row.
     */
    @Column(name = "uid")
    @PrimaryKey
    private String id;
    @Column
    @PrimaryKey
    private String name;
    @Column(name = "mOrder")
    private int order;

    @Override
    public String getId() {
        return "(" + id + "," + name + ")";
    }

    public PlanObjectiveObject(String id, String name, int order) {
        this.name = name;
        this.id = id;
        this.order = order;
    }

    public PlanObjectiveObject() {
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int compareTo(PlanObjectiveObject another) {
        return Integer.valueOf(order).compareTo(another.order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlanObjectiveObject that = (PlanObjectiveObject) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
