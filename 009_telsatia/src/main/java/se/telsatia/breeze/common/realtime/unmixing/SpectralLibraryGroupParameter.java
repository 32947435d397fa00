/*
 * An option parameter whose choices are groupings of end-member files: a fixed "none" grouping
 * plus the groupings listed from the end-member files that exist. A value can be set as a
 * Grouping, which is added as an option first if no equal option exists, or as an option. The
 * selected grouping is written to and read back from an "info" XML attribute in compact serialized
 * form. updateWithNewMcfFile rebuilds the options when exactly one file parameter is filled, and
 * reselects a read-only grouping by name.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils.Grouping;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting.EndMemberFileParameter;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class SpectralLibraryGroupParameter extends OptionParameter<SpectralLibraryGroupParameter.GroupingOption> {
    private final MembersSetting.EndMemberFileParameter[] endMemberFileParameters;

    public SpectralLibraryGroupParameter(MembersSetting.EndMemberFileParameter[] endMemberFileParameters) {
        super("spectral_library_group", "Group", "0", "");
        this.endMemberFileParameters = endMemberFileParameters;

        setOptions();
    }

    private void setOptions() {
        add(new GroupingOption(GroupingUtils.NONE_GROUPING));
        // Files are resolved with a null workflow here, and only files that exist produce
        // groupings.
        for (GroupingUtils.Grouping grouping : GroupingUtils.listGroupings(getEndMemberFiles(null))) {
            add(new GroupingOption(grouping));
        }
    }

    /**
     * Resolves each file parameter through the workflow, keeps files for which FileHelper.exists
     * is true, and returns an unmodifiable list.
     */
    public List<File> getEndMemberFiles(Workflow workflow) {
        return Arrays.stream(endMemberFileParameters).map(file -> file.getFile(workflow))
                .filter(FileHelper::exists)
                .toList();
    }

    public Grouping getGrouping() {
        return getValueObj().getGrouping();
    }

    @Override
    public boolean setValue(Object value) {
        // A grouping with no matching option is added as a new option and then selected.
        if (value instanceof Grouping grouping && !contains(new GroupingOption(grouping))) {
            GroupingOption option = new GroupingOption(grouping);
            add(option);

            return super.setValue(option);
        } else if (value instanceof GroupingUtils.Grouping grouping) {
            boolean b = super.setValue(new GroupingOption(grouping));

            getValueObj().setDescription(grouping.getGroupingName());
            return b;
        }

        // Other values, such as a GroupingOption passed in by updateWithNewMcfFile, go straight to
        // the base class.
        return super.setValue(value);
    }


    public void remove(Grouping grouping) {
        remove(new GroupingOption(grouping));
    }


    @Override
    public String getNodeString() {
        return getValueObj().getGrouping().toString();
    }

    @Override
    public Element save(Element parent) {
        Element element = super.save(parent);
        // The serialized grouping is stored alongside the base attributes so that parse can
        // rebuild the full grouping, not only its option id.
        XmlParserHelper.setAttribute(element, "info", GroupingUtils.serializeToCompactXmlValidString(getValueObj().getGrouping()));
        return element;
    }

    @Override
    public void parse(Node element) {
        super.parse(element);
        // Without an info attribute, only the state read by the base parse is kept. When it is
        // present, XML entities are unescaped before deserializing.
        String info = XmlParserHelper.getAttribute(element, "info");
        if (info != null) {
            setValue(GroupingUtils.deserializeGroupingString(StringEscapeUtils.unescapeXml(info), null));
        }
    }

    public void updateWithNewMcfFile() {
        // Counts the file parameters whose value string is not blank.
        int count = 0;
        for (EndMemberFileParameter endMemberFile : endMemberFileParameters) {
            if (StringUtils.isNotBlank(endMemberFile.getValueStr())) ++count;
        }

        if (count == 1) {
            // Captured before removeAll, which clears the options this selection comes from.
            Grouping prev = getGrouping();

            removeAll();
            setOptions();

            // A read-only previous grouping is reselected from the rebuilt options by matching its
            // name; if no option matches, nothing is reselected.
            if (prev.isReadOnly()) {
                list.stream()
                        .filter(x -> x.getGrouping().getGroupingName().equals(prev.getGroupingName()))
                        .findFirst()
                        .ifPresent(this::setValue);
            }
        }
    }


    /**
     * Wraps a grouping as an option, using the grouping's id as the option id and its name as the
     * label.
     */
    public static class GroupingOption extends Option {
        @Getter
        private final Grouping grouping;

        public GroupingOption(Grouping g) {
            super(g.getId(), g.getGroupingName());

            grouping = g;
        }
    }

    public int getHashCode() {
        Grouping grouping = getGrouping();

        // a legacy hash code is stored as a hex string
        if (grouping.hasLegacyHashCode()) {
            // Parsed as unsigned hex, so "ff" gives 255 and "ffffffff" gives -1 instead of
            // throwing.
            return Integer.parseUnsignedInt(grouping.getLegacyHashCode(), 16);
        }
        return grouping.hashCode();
    }

}
