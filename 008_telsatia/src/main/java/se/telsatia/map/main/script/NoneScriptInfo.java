/*
 * Empty import template shown as "None" that applies to any object, has default index 0 and
 * supplies an empty script.
 */
package se.telsatia.map.main.script;

public class NoneScriptInfo extends AbstractImportScriptInfo {

    @Override
    public int getDefaultIndex(){
        return 0;
    }

    @Override
    public String getScript() {
        return "";
    }

    @Override
    public String getScriptInfo() {
        return "No template.";
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public String getType() {
        return "import";
    }

    @Override
    public boolean supportObject(Object object) {
        return true;
    }

    @Override
    public String toString() {
        return "None";
    }
}
