/*
 * Builds the parameter set for one spectral end member from a parsed command-file reference and a
 * buffer of specpr records. The constructor reads the reference's spectrum and its wavelength
 * record, flattens the diagnostic features and the not features into parallel arrays, scales the
 * wavelength-valued arrays by the factor wf, and adds them as named parameters to the inherited
 * setup. Not features are resolved through the command file's global not-feature table, and their
 * records are mapped back to positions in the command file's reference list. Metadata from the
 * spectrum record goes into an information list that is exposed through a getter.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;

/**
 * Container class for an end member setup.
 */
public class MicaEndMemberSetup extends RtModelParameters.RtModuleSetup {

    /**
     * The formatter is static, so one instance is shared by all setups; it renders the measured
     * and processed dates as year-month-day.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled at the end of the constructor with the title, record number, user name, channel count
     * and the two dates, for display.
     */
    private final InformationPanel.InformationList information = new InformationPanel.InformationList();
    private final UsgsMicaFile.EndMemberReference endMemberReference;

    /**
     * wf multiplies the wavelength-valued arrays in place: the wavelength vectors and the left and
     * right positions. The other arrays are added unscaled. dnColors may be null, and then no rgb
     * parameter is added.
     */
    public MicaEndMemberSetup(MicaCommandFile mcf, UsgsMicaFile.EndMemberReference endMemberReference, MicaCommandFile.MicaReference reference, ByteBuffer specprBuffer, UsgsMicaFile.DnColors dnColors, double wf) throws IOException {
        super("endMember");

        this.endMemberReference = endMemberReference;

        // The reference's record number selects the spectrum in the specpr buffer. That record's
        // irwav field in turn names the record holding the matching wavelengths.
        SpecprRecord record = new SpecprRecord(specprBuffer, reference.record);

        double[] wavelengthData = SpecprRecord.readData(specprBuffer, new SpecprRecord(specprBuffer, (int) record.irwav));
        add(new RtModelParameters.RtParameterVector("wavelength", scale(wavelengthData, wf)));
        add(new RtModelParameters.RtParameterVector("vector", SpecprRecord.readData(specprBuffer, record)));
        add(new RtModelParameters.RtParameterString("name", reference.name));
        add(new RtModelParameters.RtParameterString("title", reference.title));

        List<MicaCommandFile.DiagnosticFeature> features = reference.features;

        add(new RtModelParameters.RtParameterScalar("numberOfRegions", features.size()));

        // The arrays are laid out feature by feature, so feature i fills indices i*2 and i*2+1 for
        // positions and depth, i*8 to i*8+7 for continuum constraints, and index i for weight and
        // fit.
        double[] leftPosArray = new double[features.size()*2];
        double[] rightPosArray = new double[features.size()*2];
        double[] weightArray = new double[features.size()];
        double[] continuumconstraints = new double[features.size() * 8];
        double[] fitconstraints = new double[features.size()];
        double[] depthconstraints = new double[features.size()*2];
        
        for (int i = 0; i < features.size(); i++) {
            MicaCommandFile.DiagnosticFeature feature = features.get(i);
            
            // The left position is the first pair of continuum endpoints and the right position
            // the last pair. For example, endpoints {a, b, c, d} give left {a, b} and right {c,
            // d}, while exactly two endpoints make both pairs equal. Fewer than two endpoints
            // throw an index exception.
            leftPosArray[i*2] = feature.continuumEndpts[0];
            leftPosArray[i*2+1] = feature.continuumEndpts[1];
            rightPosArray[i*2] = feature.continuumEndpts[feature.continuumEndpts.length - 2];
            rightPosArray[i*2+1] = feature.continuumEndpts[feature.continuumEndpts.length - 1];
            weightArray[i] = feature.weight;
            
            // Exactly eight continuum constraints are copied. A feature with fewer throws
            // ArrayIndexOutOfBoundsException, and values past the eighth are ignored.
            for (int c=0;c<8;c++){
                continuumconstraints[i*8+c] = feature.continuumConstrains[c];
            }
            fitconstraints[i] = feature.fitContraints;
            
            // Only the first two depth constraints are copied, with the same bounds rule as the
            // continuum constraints.
            for (int c=0;c<2;c++){
                depthconstraints[i*2+c] = feature.depthContains[c];
            }
        }

        add(new RtModelParameters.RtParameterVector("leftpos", scale(leftPosArray, wf)));
        add(new RtModelParameters.RtParameterVector("rightpos", scale(rightPosArray, wf)));

        // The colour is looked up by reference name, and the rgb parameter is skipped when either
        // the colour table or the entry is absent.
        if ( dnColors!=null ){            
            Color color = dnColors.get(reference.name);
            if ( color!=null ){
                add(new RtModelParameters.RtParameterVector("rgb", new int[] {color.getRed(), color.getGreen(), color.getBlue()}));
            }
        }
        
        add(new RtModelParameters.RtParameterVector("featureweight", weightArray));
        add(new RtModelParameters.RtParameterVector("continuumconstraints", continuumconstraints));
        add(new RtModelParameters.RtParameterVector("fitconstraints", fitconstraints));
        add(new RtModelParameters.RtParameterVector("depthconstraints", depthconstraints));
        add(new RtModelParameters.RtParameterVector("weightedfitdepthconstraints", reference.weightFitDepthConstains));

        List<MicaCommandFile.NotFeature> notFeatures = reference.notFeatures;
        add(new RtModelParameters.RtParameterScalar("numberOfNotFeatures", notFeatures.size()));

        double[] notFeatureLeftPosArray = new double[notFeatures.size()*2];
        double[] notFeatureRightPosArray = new double[notFeatures.size()*2];
        double[] notFeatureFitconstraints = new double[notFeatures.size()];
        double[] notFeatureRelativeDepthconstraints = new double[notFeatures.size()*2];
        double[] notFeatureAbsolutDepthconstraints = new double[notFeatures.size()];        

        for (int i = 0; i < notFeatures.size(); i++) {
            // Parameter names are numbered from one, so the first not feature yields
            // notFeature1wavelength and notFeature1vector.
            String notFeatureName = "notFeature" + (i + 1);
            MicaCommandFile.NotFeature notFeature = notFeatures.get(i);
            
            MicaCommandFile.GlobalNotFeature globalNotFeature = mcf.globalNotFeatures.get(notFeature.globalId);
            // A not feature whose global id has no entry stops construction here. This is also why
            // the later lookup in the record-index loop never returns null.
            if (globalNotFeature == null) {
                //Give a stack trace for the missing global id
                throw new RuntimeException("Global feature with id = " + notFeature.globalId + " is missing for not feature");
            }

            // The spectrum comes from the global not feature's record, not from the per-reference
            // entry, and its wavelengths again come from that record's irwav record.
            SpecprRecord notFeatureRecord = new SpecprRecord(specprBuffer, globalNotFeature.record);
            
            double[] notFeatureWavelengthData = SpecprRecord.readData(specprBuffer, new SpecprRecord(specprBuffer, (int) notFeatureRecord.irwav));
            add(new RtModelParameters.RtParameterVector(notFeatureName + "wavelength", scale(notFeatureWavelengthData, wf)));
            add(new RtModelParameters.RtParameterVector(notFeatureName + "vector", SpecprRecord.readData(specprBuffer, notFeatureRecord)));

            // Positions come from the global entry's continuum endpoints, first pair left and last
            // pair right, the same way as for the diagnostic features.
            notFeatureLeftPosArray[i*2] = globalNotFeature.continuumEndpts[0];
            notFeatureLeftPosArray[i*2+1] = globalNotFeature.continuumEndpts[1];
            notFeatureRightPosArray[i*2] = globalNotFeature.continuumEndpts[globalNotFeature.continuumEndpts.length - 2];
            notFeatureRightPosArray[i*2+1] = globalNotFeature.continuumEndpts[globalNotFeature.continuumEndpts.length - 1];

            notFeatureFitconstraints[i] = notFeature.fitContraints;

            //One of the the depth constraints is mutually exclusive. Depending on the flag we have to use -99 for none.
            for (int c=0;c<2;c++){
                if (notFeature.relativeDepthContains!=null){
                    //We have a value
                    notFeatureRelativeDepthconstraints[i*2+c] = notFeature.relativeDepthContains[c];
                }else{
                    //We should use -99 instead. We should probably rewrite the algorithm to use NaN
                    notFeatureRelativeDepthconstraints[i*2+c] = -99;
                }
            }
            
            // NotFeature sets exactly one of absolutDepthContains and relativeDepthContains. Each
            // not feature therefore fills one kind with real values and the other with -99.
            if (notFeature.absolutDepthContains!=null){
                //We have a value
                notFeatureAbsolutDepthconstraints[i] = notFeature.absolutDepthContains[0];
            }else{
                //We should use -99 instead. We should probably rewrite the algorithm to use NaN
                notFeatureAbsolutDepthconstraints[i] = -99;
            }
            
        }

        // With no not features, none of the flattened not-feature arrays are added, and consumers
        // see only numberOfNotFeatures equal to zero.
        if (notFeatures.size() > 0) {
            add(new RtModelParameters.RtParameterVector("notFeatureLeftPos", scale(notFeatureLeftPosArray, wf)));
            add(new RtModelParameters.RtParameterVector("notFeatureRightPos", scale(notFeatureRightPosArray, wf)));
            add(new RtModelParameters.RtParameterVector("notFeatureFitconstraints", notFeatureFitconstraints));
            add(new RtModelParameters.RtParameterVector("notFeatureRelativeDepthconstraints", notFeatureRelativeDepthconstraints));
            add(new RtModelParameters.RtParameterVector("notFeatureAbsolutDepthconstraints", notFeatureAbsolutDepthconstraints));

            // Holds, for each not feature, the zero-based position in the command file's reference
            // list whose record matches the global entry's record. For example, global record 42
            // matching the third reference gives 2. A slot stays -99 when the not feature has no
            // relative constraint, its record is -99 or no reference matches.
            double[] notFeatureRelativeDepthConstraintRecord = new double[notFeatures.size()];
            
            //Set everything to -99 as default
            Arrays.fill(notFeatureRelativeDepthConstraintRecord, -99);
            
            for (int f=0;f<notFeatures.size();f++){
                MicaCommandFile.NotFeature notFeature = notFeatures.get(f);
                if (notFeature.relativeDepthContains == null){
                    //No depth relative needed for this feature
                    continue;
                }

                MicaCommandFile.GlobalNotFeature globalNotFeature = mcf.globalNotFeatures.get(notFeature.globalId);
                if (globalNotFeature.record != -99){
                    //Search reference records for component with same record number
                    int refindex = getReferenceIndexForNotFeature(mcf.references, globalNotFeature.record);
                    if (refindex>=0){
                        /*We found an index for the component.
                          The algorithm requires an index to component, so we dont have to use -99
                          here as nothing will be written.
                        */
                        notFeatureRelativeDepthConstraintRecord[f] = refindex;
                    }
                }
            }
            add(new RtModelParameters.RtParameterVector("notFeatureRelativeDepthConstraintRecord", notFeatureRelativeDepthConstraintRecord));
        }

        information.add("Title", reference.title);
        information.add("Record", record.number);
        information.add("Username", record.username);
        information.add("Channels", record.itchan);
        // The stored date fields are divided by ten before getDate treats the result as a Julian
        // day number.
        information.add("Measured", sdf.format(getDate(record.jdateb / 10)));
        information.add("Processed", sdf.format(getDate(record.jdatea / 10)));
    }

    /**
     * Returns the reference passed to the constructor.
     */
    public UsgsMicaFile.EndMemberReference getEndMemberReference() {
        return endMemberReference;
    }

    public InformationPanel.InformationList getInformation() {
        return information;
    }

    /**
     * A linear search returning the first match, so duplicate record numbers resolve to the
     * earliest reference; -1 means no reference has the record.
     */
    private static int getReferenceIndexForNotFeature(List<MicaCommandFile.MicaReference> references, int record){
        
        for (int i = 0; i < references.size(); i++){
            if (references.get(i).record == record){
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Multiplies in place and returns the same array, so the caller's array is changed; an empty
     * array comes back untouched.
     */
    public static double[] scale(double[] data, double factor) {

        for (int i = 0; i < data.length; i++) {
            data[i] *= factor;
        }

        return data;
    }

    /**
     * Converts a Julian day number to a calendar date by integer arithmetic and drops the
     * fractional day. Trace for 2451545: jalpha 15 gives ja 2451558, then jb 2453082, jc 6715, jd
     * 2452653, je 14, day 1, month 13 wrapped to 1 and year 2000, so the result is 2000-01-01. The
     * resulting Date is midnight in the default time zone.
     */
    public static Date getDate(double injulian){
        
        //Add half a second (in days) before truncating
        double julian = injulian + 5.787037037037037e-06;
                
        // JGREG works out to 588829. Day numbers at or above it get the Gregorian century
        // correction through jalpha.
        int JGREG = 15 + 31 * (10 + 12 * 1582);
        int ja = (int) julian;        
        if (ja >= JGREG) {
            int jalpha = (int)((ja - 1867216 - 0.25)/36524.25);
            ja = ja + 1 + jalpha - jalpha/4;
        }
        int jb = ja + 1524;
        int jc = (int) (6680. + (jb-2439870-122.1)/365.25);
        int jd = 365 * jc + jc/4;
        int je = (int)((jb-jd)/30.6001);
        int day = jb - jd - (int)(30.6001*je);
        int month = je-1;
        if (month>12){
            month = month-12;
        }
        
        int year = jc - 4715;
        if (month>2){
            year = year - 1;
        }
        
        // Years at or below zero are shifted down by one, so the calendar has no year zero.
        if (year <= 0){
            year = year - 1;
        }       
        
        // GregorianCalendar takes a zero-based month while month here is 1 to 12, so one is
        // subtracted before it is passed.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
