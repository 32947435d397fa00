/*
 * Abstract base for wizard descriptors: subclasses give the name and description, the short name
 * falls back to the name, and the described class is the subclass's enclosing class.
 */
package se.telsatia.breeze.entry.util;

import se.telsatia.map.main.extclass.AbstractInfo;

public abstract class WizardInfo
        extends AbstractInfo {

    /**
     * @return name of the wizard
     */
    @Override
    public abstract String getName();

    /**
     * @return short name of the wizard
     */
    @Override
    public String getShortName() {
        return getName();
    }

    @Override
    public abstract String getDescription();

    @Override
    public Class getPPClass() {
        // getClass() is the runtime subclass, so one nested in a class returns that class, and a
        // top-level subclass returns null.
        return getClass().getEnclosingClass();
    }

    /**
     * Nothing to release here; subclasses may override.
     */
    @Override
    protected void cleanUpChild() {
    }
}
