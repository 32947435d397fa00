package se.telsatia.map.dataimport.spc;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads the newer SPC layout into SpcObservations, handling only files with evenly spaced X values
 * and non-16-bit Y data.
 */
public class Spc4BReader
{

    enum SPCFileType
    {
        Type3dSurface,
        Type3dNoLayout,
        Type2dLine,
        Type2dSpike
    }

    private static class SpcFileHeader
    {
        public SPCFileType FileType;
        public float[] spare;               //8 spares
        public char[] comment;              //(130 bytes)
        public char[] fcatxt;               //30 byte xvalue labels (5 values)
        public char[] FileMethod;           //48-256 byte binary-encoded method file
        public char[] Reserve1;             //reserved space to complete a 512 byte block

        // file header features, typically default
        public byte ftflgs;          //flag
        public byte fversn;          //SPC file version number mostly 75
        public byte fexper;          //experiment type
        public byte fexp;            //scaling log10(number X counts)=max exponent
        public int fnpts;         //number of actual points in the file
        public double ffirst;        //first value start from 0
        public double flast;         //last value (corressponding to fnpts points)
        public int fnsub;         //number of subfiles
        public byte fxtype;          //x units type (2)
        public byte fytype;          //y units type
        public byte fztype;          //z units type (11) is wavenumber in cm-1

        public byte fpost;           //posting
        public int fdate;         //date in binary math into integer.
        public short fpeakpt;        // peak pt in interferograms
        public int flogoff;       //file offset to descriptor and log blocks
        public int fmods;         //Modification flags
        public byte fprocs;          //processing code
        public byte flevel;          //calibration level
        public short fsampin;        //sub method sample injection number
        public int ffactor;       //floating y data scaling (vertical scaling)
        
        public int ZSubFileIncrement; //sample rate
        public int fwplanes;      //Interferogram storage may be via ffwplns>0
        public int WPlaneIncrement;   //and ffwplns = number of one-dimensional 
        
        //wide-ranged interferograms (this was previous 1D format)
        public byte fwtype;          //wide-ranged interferogram 0x1=3D, skip
        
        /**
         * The fields are read in file order, and this order must not change, since each read
         * advances the stream.
         */
        public void readFileHeader(LittleEndianFileReader spcFile) throws IOException
        {
            spare = new float[8];
            ftflgs = spcFile.readByte(); // flag
            fversn = spcFile.readByte(); // SPC file version number mostly 75
            fexper = spcFile.readByte(); // experiment type
            fexp = spcFile.readByte(); // scaling log10(number X counts)=max
                                       // exponent
            fnpts = spcFile.readInt(); // number of actual points in the file
            ffirst = spcFile.readDouble(); // first value start from 0
            flast = spcFile.readDouble(); // last value (corressponding to
                                          // fnpts points)
            fnsub = spcFile.readInt(); // number of subfiles
            fxtype = spcFile.readByte(); // x units type (2)
            fytype = spcFile.readByte(); // y units type
            fztype = spcFile.readByte(); // z units type (11) is wavenumber in
                                         // cm-1
            fpost = spcFile.readByte(); // posting
            fdate = spcFile.readInt(); // date in binary math into integer.

            // These two fields sit between fdate and fpeakpt in the file, so their position here
            // is fixed by the format.
            Description = spcFile.readChar(9);
            SourceInstrument = spcFile.readChar(9);

            fpeakpt = spcFile.readShort(); // peak pt in interferograms
            for (int i = 0; i < spare.length; ++i)
            {
                spare[i] = spcFile.readFloat(); // 8 spares
            }

            comment = spcFile.readChar(130); // String (130), used sometimes like
                                       // INSTRUMENT configuration
            fcatxt = spcFile.readChar(30); // 30 byte xvalue labels (5 values)
            flogoff = spcFile.readInt(); // file offset to descriptor and log
                                         // blocks
            fmods = spcFile.readInt(); // Modification flags
            fprocs = spcFile.readByte(); // processing code
            flevel = spcFile.readByte(); // calibration level

            fsampin = spcFile.readShort();
            // sub method sample injection number; can be number or c-string
            // (old style LSB format)
            ffactor = spcFile.readInt(); // floating y data scaling (vertical
                                         // scaling)
            
            FileMethod = spcFile.readChar(48); // 48-256 byte binary-encoded
                                         // method file
            
            ZSubFileIncrement = spcFile.readInt(); // sample rate?
            fwplanes = spcFile.readInt(); // Interferogram storage may be via
                                         // ffwplns>0
            WPlaneIncrement = spcFile.readInt(); // and ffwplns = number of
                                         // one-dimensional
            fwtype = spcFile.readByte(); // wide-ranged interferogram 0x1=3D,
                                         // skip
            
            Reserve1 = spcFile.readChar(187); // reserved space to complete a 512 byte
                                         // block
        }

        public char[] Description;
        public char[] SourceInstrument;

    }

    private static class SpcSubHeader
    {
        
        int subindx; // update index/flag
    
        float subtime; // specific acquisition time in days)
        // optional; maybe zero
        float subnext; // next subtime for series (in days)
    
        float subnois; // noise value for subfile
    
        int subnpts; // number of subfile points if numpts
        // != number of base points
    
        int subscan; // subscan number (raamans between
        // subfile stamp)
    
        float subwlevel; // subrighted value for analyzing
        // point in Z units
    
        byte subflgs;
    
        byte subexp;
    
        byte[] Reserved1;
    
        /**
         * Reads a 32-byte subfile header, which comes before each subfile's points.
         */
        public void readSubHeader(LittleEndianFileReader spcFile) throws IOException
        {
            // Read subfile header, typically 32 bytes
            subflgs = spcFile.readByte();
            subexp = spcFile.readByte(); // scaling = log10(max counts)=max_exp code if
                                         // notfexp)
            subindx = spcFile.readShort(); // update index if TMULTI bit is set
            subtime = spcFile.readFloat(); // specific acquisition time in days)
                                           // optional; maybe zero
            subnext = spcFile.readFloat(); // next subtime for series (in days)

            subnois = spcFile.readFloat(); // noise value for subfile
            subnpts = spcFile.readInt(); // number of subfile points if numpts
                                         // != number of base points

            subscan = spcFile.readInt(); // subscan number (raamans between
                                         // subfile stamp)
            subwlevel = spcFile.readFloat(); // subrighted value for analyzing
                                             // point in Z units

            Reserved1 = spcFile.readBytes(4);
        }
    }

    /**
     * Kept for reference; the header is read field by field instead.
     */
    static int SPC_HEADER_SIZE = 484;
    static int SPC_OLD_FILEFORMAT_ID = 0x4D;
    static int SPC_TSPREC = 0;                  //If true, Y-data is 16-bit integers
    static int SPC_TXVALS_BIT = 7;
    static int SPC_TXYXYS_BIT = 6;              // if false 2D array, else 1D
    static int SPC_TMULTI_BIT = 2;              //if true Multi files

    /**
     * Counts the set bits among all 32 bits; for example, 0b1011 gives 3.
     */
    public static int BitCount(int n)
    {
        int count = 0;
        for (int i = 0; i < 32; i++)
        {
            if (BitChk(n, i))
            {
                count++;
            }
        }
        return count;
    }

    public static SpcObservations readSpc(String sourceName, SpcObservations readobs, File file) throws IOException
    {
        SpcReferenceData rd = new SpcReferenceData();

        try
        {
            LittleEndianFileReader spcFile = new LittleEndianFileReader(file);
            SpcFileHeader spcFileHeader = new SpcFileHeader();
            spcFileHeader.readFileHeader(spcFile);

            // set some values to File Header
            readobs.setValueCount(spcFileHeader.fnpts);   //             set NumberOfVaribles to number of points in file
            readobs.setStartValue(spcFileHeader.ffirst); //             set start variable value to first number i file
            readobs.setEndValue(spcFileHeader.flast);    //            set end variable value to last number in file
            readobs.setXZLabel(rd.getXZLabel(spcFileHeader.fxtype));
            setFileType(spcFileHeader);
            // 16-bit integer Y data is not supported
            if (BitChk(spcFileHeader.ftflgs, SPC_TSPREC))
            {
                throw new UnsupportedEncodingException("Files containing 16 bit integer values not currently supported!");
            }

            // only files without the X values flag are read
            if (!BitChk(spcFileHeader.ftflgs, SPC_TXVALS_BIT))
            {
                // Computed from the header, but not used afterwards.
                double gap = (spcFileHeader.flast - spcFileHeader.ffirst) / (spcFileHeader.fnpts - 1);
                if (gap < 0)
                {
                    // a reversed X axis is left as it is
                }

                readobs.createRows(1);
                for (int subfile = 0; subfile < spcFileHeader.fnsub; ++subfile)
                    // for each subfile
                {

                    // The subfile index is capped to 64 planes, so subfile 64 writes to plane 0
                    // again.
                    int planeIndex = subfile % 64;
                    SpcSubHeader spcSubHeader = new SpcSubHeader();
                    spcSubHeader.readSubHeader(spcFile);

                    // each point takes four bytes in the file
                    if ((long) spcFileHeader.fnpts * 4 > spcFile.remaining())
                    {
                        throw new IOException("Point count exceeds the data in the file");
                    }

                    float[] bcdata = readobs.createObservation(
                        0,
                        planeIndex,
                        sourceName,
                        spcFileHeader.fnpts).getVariables();

                    // with multiple subfiles the subfile header holds the exponent
                    boolean SubPresentDataFormat = (spcFileHeader.ftflgs & 0x4) != 0;

                    // An exponent of 0x80 means the Y values are IEEE floats instead of scaled
                    // integers.
                    boolean floatdata = SubPresentDataFormat ? (spcSubHeader.subexp == (byte) 0x80) : (spcFileHeader.fexp == (byte) 0x80);

                    byte exponent = SubPresentDataFormat ? spcSubHeader.subexp : spcFileHeader.fexp;
                    // Bit 0 selects 16-bit scaling; the 16-bit case was already rejected above, so
                    // 32 applies here.
                    int ExpLen = (spcFileHeader.ftflgs & 0x1)!=0 ? 16 : 32;
                    
                    for (int i = 0; i < spcFileHeader.fnpts; ++i)
                    {
                    	if (floatdata)
                    	{
                    		bcdata[i] = spcFile.readFloat();
                    	}
                    	else
                    	{
                    		float d = getSPC4BData(spcFile, ExpLen, exponent);
                    		bcdata[i] = d;
                    	}
                    }
                }
            }
            else if (!BitChk(spcFileHeader.ftflgs, SPC_TXYXYS_BIT))
            {
                // files with X values are not read
            }

        }
        catch(Exception e)
        {
            // errors are passed on to the caller
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }

        return readobs;
    }

    private static boolean BitChk(int bits, int idx)
    {
        return ((bits >> idx) & 0x1) != 0;
    }

    /**
     * Value = int * 2^exp / 2^sz; for example, fdat 2^30 with exp 2 and sz 32 gives 1.0.
     */
    private static float getSPC4BData(LittleEndianFileReader spcFile, int sz, int exp) throws IOException
    {
        int fdat = spcFile.readInt();
        return (float) (Math.pow(2, exp) * fdat / Math.pow(2, sz));
    }

    /**
     * TMULTI with no XYXYS gives a 3D surface, TMULTI with XYXYS gives 3D with no layout, and
     * otherwise XYXYS decides between spike and line.
     */
    private static void setFileType(SpcFileHeader spcFileHeader) 
    {
        if(BitChk(spcFileHeader.ftflgs, SPC_TMULTI_BIT))
        {
            if(!BitChk(spcFileHeader.ftflgs, SPC_TXYXYS_BIT))
            {
                spcFileHeader.FileType = SPCFileType.Type3dSurface;
            }
            else
            {
                spcFileHeader.FileType = SPCFileType.Type3dNoLayout;
            }
        }
        else if(BitChk(spcFileHeader.ftflgs, SPC_TXYXYS_BIT))
        {
            spcFileHeader.FileType =  SPCFileType.Type2dSpike;
        }
        else
        {
            spcFileHeader.FileType = SPCFileType.Type2dLine;
        }
    }

    String sgAllExpTitles = "General Chromatogram (could be anything);Gas Chromatogram;"
            + "General Chromatogram (same as SPCGEN with TCGRAM);HPLC Chromatogram;"
            + "FT-IR, FT-NIR, FT-Raman Spectrum or Igram (Can also be used for scanning IR.);"
            + "NIR Spectrum (Usually multi-spectral data sets for calibration.);"
            + "UV-VIS Spectrum (Can be used for single scanning UV-VIS-NIR.);"
            + "X-ray Diffraction Spectrum;Mass Spectrum  (Can be single, GC-MS, "
            + "Continuum, Centroid or TOF.);NMR Spectrum or FID;"
            + "Spectrum (Usually Diode Array, CCD, etc. use SPCFTIR for FT-Raman.);"
            + "Fluorescence Spectrum ;Atomic Spectrum;Chromatography Diode Array Spectra";
    static int SPC_GEN = 0;
    static int SPC_GC = 1;
    static int SPC_CGM = 2;
    static int SPC_HPLC = 3;
    static int SPC_FTIR = 4;
    static int SPC_NIR = 5;
    static int SPC_UV = 7;
    static int SPC_XRY = 8;
    static int SPC_MS = 9;
    static int SPC_NMR = 10;
    static int SPC_RMN = 11;
    static int SPC_FLR = 12;
    static int SPC_ATM = 13;
    static int SPC_DAD = 14;

}
