/*
 * Extends a category class so that, once it is tied to a group, its shown name, group name and
 * colour come from the group's class, while its own name is kept underneath. One constructor finds
 * the group by looking up the class name among the grouping's end members, and leaves the group
 * unset if nothing matches. The other constructor is built directly from a group and takes the
 * group name as its own. Renames and colour changes are written back into the group as well as
 * into this class.
 */
package se.telsatia.breeze.common.realtime.descriptor.spectralLibraries;

import java.awt.Color;
import java.util.Optional;

import lombok.Getter;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils;
import se.telsatia.breeze.common.util.BreezeColor;

public class GroupCatClass extends CatClass {
    @Getter
    private CatClass groupClass;
    @Getter
    private GroupingUtils.Group group;

    public GroupCatClass(String catName, CategoryFactor cat, GroupingUtils.Grouping grouping) {
        super(catName, cat);
        final Optional<GroupingUtils.Group> gOpt = grouping.getGroupFromEndMember(catName);
        if(gOpt.isPresent()) {
            groupClass = gOpt.get().getCatClass(cat);
            setGroupName(groupClass.getGroupName());
            setGroupColor(groupClass.getColorString());
            group = gOpt.get();
        }
    }
    public GroupCatClass(CategoryFactor cat, GroupingUtils.Group group) {
        super(group.getGroupName(), cat);
        this.group = group;
        groupClass = group.getCatClass(cat);
        setGroupName(groupClass.getGroupName());
        setGroupColor(groupClass.getColorString());
    }

    @Override
    public boolean isGrouped() {
        // Grouped only when a group is attached and its grouping is not the none grouping.
        return group != null && !group.getGrouping().isNone();
    }

    @Override
    public String getName() {
        // With a group class present, the shown name is the group class's name; getActualClassName
        // still returns this class's own stored name.
        return groupClass != null ? groupClass.getName() : super.getName();
    }
    public String getActualClassName() {
        return super.getName();
    }
    @Override
    public void setName(String name) {
        super.setName(name);
        if(group != null) {
            group.setGroupName(name);
        }
    }
    @Override
    public String getGroupName() {
        // Returns the group class's name, not its group name, when a group class is present.
        return groupClass != null ? groupClass.getName() : super.getGroupName();
    }
    @Override
    public Color getColor() {
        return groupClass != null ? groupClass.getColor() : super.getColor();
    }

    @Override
    public String getGroupColor() {
        if(groupClass != null) {
            return BreezeColor.colorToHex(groupClass.getColor());
        }
        return super.getGroupColor();
    }
    @Override
    public void setColor(Color color) {
        // The new colour is stored here and, as hex, in the group; getColor keeps returning the
        // group class's colour while one is set.
        super.setColor(color);
        if(group != null) {
            group.setColorHex(BreezeColor.colorToHex(color));
        }
    }
    public boolean isSameGroup(CatClass otherCls) {
        // Both the group name and the group colour string must match, so classes that share a
        // group name but differ in colour count as different groups.
        return getGroupName().equals(otherCls.getGroupName()) && getGroupColor().equals(otherCls.getGroupColor());
    }
}
