/*
 * Reads a single spectrum from an SPC file in an older header layout into an SpcObservations
 * object. The nested header class consumes the fixed header from the shared
 * LittleEndianFileReader. readSpc then copies the point count, X range and X label into the
 * observations and checks that the file holds enough bytes. It fills one observation's float array
 * point by point, and any failure is rethrown as IOException.
 */
package se.telsatia.map.dataimport.spc;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class Spc4DReader
{
    
    /**
     * Reads fields strictly in file order: 1+1+2+4+4+4+1+1+2+1+1+1+1+8+2+2 bytes, then 28 skipped,
     * then 130, 30 and 32 one-byte chars. That is 256 bytes in all, and readSpc reads the point
     * data directly after it.
     */
    private static class SPC4DHeader 
    {
        private final byte oftflgs;
        private final byte oversn;
        private final short oexp;
        private final float onpts;
        private final float ofirst;
        private final float olast;
        private final byte oxtype;
        private final byte oytype;
        private final short oyear;
        private final byte omonth;
        private final byte oday;
        private final byte ohour;
        private final byte ominute;
        private final char[] ores;
        private final short peakpt;
        private final short onscans;
        private final char[] ocmnt;
        private final char[] ocatxt;
        private final char[] osubh1;
        
        
        public SPC4DHeader(LittleEndianFileReader spcFile) throws IOException
        {
            oftflgs = spcFile.readByte();
            oversn = spcFile.readByte();
            oexp = spcFile.readShort();
            onpts = spcFile.readFloat();
            ofirst  = spcFile.readFloat();
            olast  = spcFile.readFloat();
            oxtype = spcFile.readByte();
            oytype = spcFile.readByte();
            oyear= spcFile.readShort();
            omonth= spcFile.readByte();
            oday= spcFile.readByte();
            ohour= spcFile.readByte();
            ominute= spcFile.readByte();
            ores = spcFile.readChar(8);
            peakpt  = spcFile.readShort();
            onscans  = spcFile.readShort();
            spcFile.readBytes(28); //discard lengths for spares
            ocmnt = spcFile.readChar(msOCMNT);
            ocatxt = spcFile.readChar(msOCATXT);
            osubh1 = spcFile.readChar(32);
        }
        
        /**
         * The comment is 130 bytes and the axis label text 30 bytes, each read as one char per
         * byte.
         */
        static final int msOCMNT = 0x82;
        static final int msOCATXT = 0x1E;

        
    }
    
    /**
     * Reads two 2-byte halves and swaps them so the second pair becomes the low word, then scales
     * as value = fdat / 2^sz * 2^exp. File bytes 01 00 00 00 give dat 00 00 01 00 and fdat 65536;
     * with sz 32 and exp 16 the result is 1.0.
     */
    public static float getSPC4DData(LittleEndianFileReader spcFile, int sz, int exp) throws IOException
    {
        byte [] dat_b1 = spcFile.readBytes(2);
        byte [] dat_b2 = spcFile.readBytes(2);
        
        byte [] dat = new byte[4];
        dat[0] = dat_b2[0];
        dat[1] = dat_b2[1];
        dat[2] = dat_b1[0];
        dat[3] = dat_b1[1];
        
        int fdat =  LittleEndianFileReader.arr2int(dat,0);
        return (float) ((fdat/Math.pow(2, sz)) * Math.pow(2, exp));
    }
    
    public static SpcObservations readSpc(String sourceName, SpcObservations readobs, File file) throws IOException
    {
        String warningText = "";
        SpcReferenceData rd = new SpcReferenceData();
        try
        {
            LittleEndianFileReader spcFile = new LittleEndianFileReader(file);
            SPC4DHeader header = new SPC4DHeader(spcFile);
            
            // Bit 2 of the flags marks several subfiles; only the first is read, and the user is
            // warned afterwards.
            boolean multipleFiles = (header.oftflgs & 4) !=0;
            
            readobs.setValueCount((int) header.onpts);
            readobs.setStartValue((double) header.ofirst);
            readobs.setEndValue((double) header.olast);
            readobs.setXZLabel(rd.getXZLabel(header.oxtype));
            
            if(multipleFiles)
            {
                warningText += "This version is not currently supporting multiple observations per file.\n" +
                                "Only the first observation will be shown.";
            }
            
            // each point takes four bytes in the file
            if ((long) (int) header.onpts * 4 > spcFile.remaining())
            {
                // The long multiply avoids int overflow: an onpts of 1000 needs 4000 bytes to
                // remain after the 256-byte header.
                throw new IOException("Point count exceeds the data in the file");
            }
            
            //Only one at the moment
            readobs.createRows(1);
            readobs.createObservation(0, 0, sourceName, (int) header.onpts);
            float[] observations = readobs.getLastObservation().getVariables();
            
            int subfile = 0;  // only single file here!
            
            for (int i = 0; i < (int) header.onpts; i++)
            {
                // An exponent field equal to 0x80 means the points are stored as 4-byte floats.
                // Any other value marks a scaled integer, decoded with sz 32 and that exponent.
                if (header.oexp == 0x80)
                {
                    observations[i] = spcFile.readFloat();
                }
                else
                {
                    observations[i] = getSPC4DData(spcFile, 32,  header.oexp);
                }
                
            }
            
            // The warning is shown only after all points are read, in a dialog with no parent.
            if(warningText.length()>0)
            {
                JOptionPane.showMessageDialog(null, warningText, "Warning", JOptionPane.WARNING_MESSAGE);
            }
            
        }
        catch (Exception ex) 
        {
            // errors are passed on to the caller
            throw (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
        }
        
        return readobs;
    }
}
