/*
 * An analysis built either from direct fields or from an XML element. In the XML case the id, name
 * and method attributes give identity, a "variables" child is parsed into the inherited factor
 * holder, and a "models" child becomes RtModelParameters. Most getters return stored fields, and
 * the entry methods return fixed values.
 */
package se.telsatia.breeze.common.entry.analyse;

import java.io.File;

import org.w3c.dom.Node;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.workflow.Workflow;

public class RtAnalyse extends BasicAnalyse {
    private RtModelParameters modelParameters;
    private final String uid;
    private String name;
    private ModelMethod method;
    private String alias;
    private String studyId;
    private RtFramePredictor.ReferenceConvertTo convertTo;
    private String version;

    public RtAnalyse() {
        // Only the uid is set here; version, method and the other fields stay null.
        this.uid = UniqueUID.getUniqueId();
    }

    public RtAnalyse(String uid, String name, ModelMethod method, String studyId) {
        // Version defaults to "1".
        this(uid, name, method, studyId, "1");
    }

    public RtAnalyse(String uid, String name, ModelMethod method, String studyId, String version) {
        this.uid = uid;
        this.name = name;
        this.method = method;
        this.studyId = studyId;
        this.version = version;
    }

    public RtAnalyse(Node analyseItem) {
        uid = XmlParserHelper.getAttribute(analyseItem, "id");
        name =  XmlParserHelper.getAttribute(analyseItem, "name");
        // valueOf needs the enum constant name, e.g. "QuantificationPls" rather than its method
        // string "PLS", and throws IllegalArgumentException otherwise. Version and studyId stay
        // null on this path.
        method = ModelMethod.valueOf(XmlParserHelper.getAttribute(analyseItem, "method"));

        for (Node item : XmlParserHelper.getNodeList(analyseItem)) {
            // Child names match case-insensitively; a second "models" child replaces the
            // parameters from the first.
            if (item.getNodeName().equalsIgnoreCase("variables")) {
                factorHolder.parseVariables(item);
            } else if (item.getNodeName().equalsIgnoreCase("models")) {
                modelParameters = new RtModelParameters(item);
            }
        }
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getXml() {
        return null;
    }

    public void setModelParameters(RtModelParameters modelParameters) {
        this.modelParameters = modelParameters;
    }

    /**
     * The first model of the model parameters.
     */
    public RtModelParameters.RtModel getRtModel() {
        // Needs modelParameters from the XML constructor or setModelParameters; while it is null,
        // this call throws NullPointerException.
        return modelParameters.getModel();
    }

    @Override
    public ModelMethod getModelMethod() {
        return method;
    }

    @Override
    public RtModelParameters getModelParameters(BreezeProgress progress, Workflow workflow) {
        // Ignores progress and workflow and returns the stored parameters, which may be null.
        return modelParameters;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    @Override
    public String getStudyId() {
        return studyId;
    }

    @Override
    public boolean isGrayed() {
        return false;
    }

    @Override
    public String toString() {
        // For example, name "Moisture" with alias "NIR" gives "Moisture - NIR".
        if (alias != null) {
            return name + " - "+alias;
        }

        return name;
    }

    public void setConvertTo(RtFramePredictor.ReferenceConvertTo convertTo) {
        this.convertTo = convertTo;
    }

    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        return convertTo;
    }

    @Override
    public boolean delete(boolean b) {
        // Deletes nothing and reports false for any argument.
        return false;
    }

    @Override
    public EntryData getEntryData() {
        return null;
    }


}
