/*
 * Holds a named, uid-keyed tree parent with an expanded flag and an ordered list of children of
 * any type, which addChild appends to. Several BasicEntry methods return fixed results instead of
 * reading any state.
 */
package se.telsatia.breeze.entry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.util.BasicTreeParentInterface;

public class GroupNode implements BasicEntry, BasicTreeParentInterface {

    private String           name;
    private String           keyword;
    /**
     * getChildren and getChildList both return this same live list, so callers of either see the
     * same contents in insertion order.
     */
    private final List<Object> childList = new ArrayList<>();
    private boolean          expanded = false;

    @Override
    public GroupNode clone() {
        return null;
    }

    @Override
    public List getChildren() {
        return childList;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getXml() {
        return null;
    }

    /**
     * The uid is kept in the keyword field, and getUid returns it unchanged.
     */
    public void setUid(String uid) {
        keyword = uid;
    }

    @Override
    public String getUid() {
        return keyword;
    }

    public void addChild(Object child) {
        childList.add(child);

    }

    public List<Object> getChildList() {
        return childList;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean isGrayed() {
        return false;
    }

    @Override
    public boolean delete(boolean evenIfNotSure) {
        return false;
    }

    @Override
    public EntryData getEntryData() {
        return null;
    }

}
