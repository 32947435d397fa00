/*
 * Describes one kind of function. It acts as the factory for function instances (which clone
 * depends on) and for their tree nodes, and it classifies the kind through getType. It also gates
 * availability on the registered license features and gives a sort rank derived from the card
 * group.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.evaluatetree.EvaluateNode;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.register.RegInfo;

public abstract class AbstractBreezeFunctionInfo implements AbstractCardInfo {
    public abstract AbstractBreezeFunction createFunction();

    public abstract FunctionType getType();

    /**
     * Final, so descriptor and segmentation status can come only from getType.
     */
    public final boolean isDescriptor() {
        return getType().equals(FunctionType.Descriptor);
    }

    public final boolean isSegmentation() {
        return getType().equals(FunctionType.Segmentation);
    }

    public boolean isVisibleInList() {
        return true;
    }

    /**
     * A null feature from getLicenseFeature means the function is always allowed. Record is
     * accepted with either the application feature or the record feature.
     */
    public boolean validLicense() {
        RegInfo.LicenseFeature licenseFeature = getLicenseFeature();
        if (licenseFeature != null) {
            return switch (licenseFeature) {
                case Application -> RegInfo.isApplicationFeature();
                case Geo -> RegInfo.isGeoFeature();
                case CoreScanner -> RegInfo.isFeatureActiveStatic(RegInfo.LicenseFeature.CoreScanner);
                case Record -> RegInfo.isApplicationFeature() || RegInfo.isRecordFeature();
                case HySpexRecorder -> RegInfo.isFeatureActiveStatic(RegInfo.LicenseFeature.HySpexRecorder);
                case Industrial -> RegInfo.isFeatureActiveStatic(RegInfo.LicenseFeature.Industrial);
            };
        }
        return true;
    }

    public RegInfo.LicenseFeature getLicenseFeature() {
        return RegInfo.LicenseFeature.Application;
    }

    /**
     * The group ordinal orders grouped functions, and ungrouped ones get 1000 so they sort after
     * them.
     */
    public final int getRank() {
        AbstractCardInfo.GroupType group = getGroup();
        if (group != null) {
            return group.ordinal();
        }
        return 1000;
    }

    /**
     * By default the tree node for a function is an EvaluateNode; subclasses override this to use
     * a different node class.
     */
    public FunctionTreeNode createNode() {
        return new EvaluateNode();
    }

    public AbstractCardInfo.GroupType getGroup() {
        return null;
    }

    public boolean support(BreezeType type) {
        return true;
    }

    /**
     * Opens the online help in a browser, appending the function's help path when there is one and
     * opening the base documentation page otherwise.
     */
    public static void showHelpOnline(AbstractBreezeFunctionInfo baseDescription) {
        if (baseDescription != null && baseDescription.getHelp() != null) {
            BrowserLauncher.open("https://docs.example/product/" + baseDescription.getHelp());
        } else {
            BrowserLauncher.open("https://docs.example/product");
        }
    }

    public enum FunctionApplied {
        All,
        Record,
        Play
    }

    public enum FunctionType {
        All,
        Segmentation,
        Descriptor,
        Action,
        Evaluate;

        /**
         * Matches names ignoring case; unknown text and null both return All, because
         * equalsIgnoreCase returns false for null.
         */
        public static FunctionType parse(String text) {
            FunctionType[] values = FunctionType.values();
            for (FunctionType functionType : values) {
                if (functionType.name().equalsIgnoreCase(text)) {
                    return functionType;
                }
            }
            return All;
        }
    }

}
