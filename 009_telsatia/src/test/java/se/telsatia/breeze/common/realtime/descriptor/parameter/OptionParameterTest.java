package se.telsatia.breeze.common.realtime.descriptor.parameter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.telsatia.breeze.common.realtime.descriptor.SpectralAngleMapperDescriptor;
import se.telsatia.breeze.test.MockBreezeTestProperties;

/**
 * A new Spectral angle mapper node has its spectral library group at the default "0", the first
 * option: no grouping.
 */
public class OptionParameterTest extends MockBreezeTestProperties {

    @Test
    public void aValueNamingNoOptionSelectsTheOptionAtThatPosition() {
        SpectralAngleMapperDescriptor sam = (SpectralAngleMapperDescriptor) new SpectralAngleMapperDescriptor.Info().createFunction();

        // The default "0" names no option, so it selects the option at position 0, which is no
        // grouping.
        assertTrue(sam.getMembersSetting().getSpectralLibraryGroupParameter().getGrouping().isNone());
    }
}
