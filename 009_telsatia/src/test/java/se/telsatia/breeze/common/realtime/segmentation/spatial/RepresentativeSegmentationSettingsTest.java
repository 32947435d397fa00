/*
 * Round-trips RepresentativeSegmentation's parameters through an XML element: one instance writes
 * its values with save, and a fresh instance reads them with parse. The first test checks that the
 * chosen method option, its index and the dim value survive, and that the clusters and dim
 * parameters are shown or hidden according to the method. The second checks that a stored method
 * name matching no option keeps its text but selects no option.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import org.junit.Test;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class RepresentativeSegmentationSettingsTest {

    /**
     * Each call builds a segmentation with default settings from a new Info, so the copy starts
     * from defaults and shares nothing with the instance that saved.
     */
    private static RepresentativeSegmentation create() {
        return new RepresentativeSegmentation(new RepresentativeSegmentation.Info());
    }

    @Test
    public void settingsSavedToXmlAreReadBackByANewSegmentation() {
        RepresentativeSegmentation segmentation = create();
        // The default method is random, so setting kmeans is a real change that the round trip
        // must carry.
        assertThat(segmentation.getParameterByName("method").getValueStr(), is("random"));
        segmentation.getParameterByName("method").setValueStr("kmeans");
        segmentation.getParameterByName("dim").setValueStr("3x2");

        // save writes into this root element, and parse later reads from the same element.
        Element element = XmlParserHelper.addRoot("function", XmlParserHelper.createXMLdoc());
        segmentation.save(element);

        RepresentativeSegmentation copy = create();
        copy.parse(element);

        OptionParameter<?> method = (OptionParameter<?>) copy.getParameterByName("method");
        assertThat(method.getValueObj().getDisplayName(), is("Spectral Clustering (k-means)"));
        // Index 6 is the position of the k-means option among the method options.
        assertThat(method.getIndex(), is(6));
        assertThat(copy.getParameterByName("dim").getValueStr(), is("3x2"));
        // The cluster count is offered only for k-means, the dimension for every other method.
        assertThat(copy.getParameterByName("clusters").isVisible(null), is(true));
        assertThat(copy.getParameterByName("dim").isVisible(null), is(false));
    }

    @Test
    public void storedMethodNamingNoOptionSelectsNone() {
        Element element = XmlParserHelper.addRoot("function", XmlParserHelper.createXMLdoc());
        // A param element with the text removedMethod and the name attribute method, built by hand
        // so that parse meets a value that none of the options carries.
        Element param = XmlParserHelper.addElement(element, "param", "removedMethod");
        XmlParserHelper.setAttribute(param, "name", "method");

        RepresentativeSegmentation segmentation = create();
        segmentation.parse(element);

        OptionParameter<?> method = (OptionParameter<?>) segmentation.getParameterByName("method");
        assertThat(method.getValueStr(), is("removedMethod"));
        assertThat(method.getValueObj(), is(nullValue()));
        // With no matching option, the parameter keeps the raw string, returns a null value object
        // and reports index -1 instead of falling back to a default.
        assertThat(method.getIndex(), is(-1));
    }
}
