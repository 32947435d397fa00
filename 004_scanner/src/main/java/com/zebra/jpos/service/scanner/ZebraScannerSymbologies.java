/*
 * Holds the integer symbology codes that a Zebra scanner attaches to decoded data, and translates
 * each one into a UnifiedPOS scan data type from jpos.ScannerConst. Callers pass a raw code and a
 * sender object to getUPOSSymbology. That method logs entry, resolves the code through a single
 * switch, logs exit and returns the result. The class keeps no state, so the method has no
 * required call order. Several Zebra codes collapse onto one UnifiedPOS type, and any code without
 * a case returns SCAN_SDT_OTHER, including many constants declared here.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.ScannerConst;

/**
 * The class has only static constants and one static method, with no instance fields, so an
 * instance carries nothing.
 */
public class ZebraScannerSymbologies
{
    // Zebra Scanner Symbologies
    public static final int ST_NOT_APP				= 0x00;
    /**
     * Codes 0x00 through 0x27 run without gaps. The switch below uses these fields as case labels,
     * so each one used there must stay a compile-time constant and distinct from every other
     * label, or the class stops compiling.
     */
    public static final int ST_CODE_39				= 0x01;
    public static final int ST_CODABAR				= 0x02;
    public static final int ST_CODE_128				= 0x03;
    public static final int ST_D2OF5					= 0x04;
    public static final int ST_IATA					= 0x05;
    public static final int ST_I2OF5					= 0x06;
    public static final int ST_CODE93					= 0x07;
    public static final int ST_UPCA					= 0x08;
    public static final int ST_UPCE0					= 0x09;
    public static final int ST_EAN8					= 0x0A;
    public static final int ST_EAN13					= 0x0B;
    public static final int ST_CODE11				= 0x0C;
    public static final int ST_CODE49				= 0x0D;
    public static final int ST_MSI					= 0x0E;
    public static final int ST_EAN128				= 0x0F;
    public static final int ST_UPCE1					= 0x10;
    public static final int ST_PDF417				= 0x11;
    public static final int ST_CODE16K				= 0x12;
    public static final int ST_C39FULL				= 0x13;
    public static final int ST_UPCD					= 0x14;
    public static final int ST_TRIOPTIC				= 0x15;
    public static final int ST_BOOKLAND				= 0x16;
    public static final int ST_COUPON				= 0x17;
    public static final int ST_NW7					= 0x18;
    public static final int ST_ISBT128				= 0x19;
    public static final int ST_MICRO_PDF				= 0x1A;
    public static final int ST_DATAMATRIX			= 0x1B;
    public static final int ST_QR_CODE				= 0x1C;
    public static final int ST_MICRO_PDF_CCA			= 0x1D;
    public static final int ST_POSTNET_US			= 0x1E;
    public static final int ST_PLANET_CODE			= 0x1F;
	public static final int ST_CODE_32				= 0x20;
    public static final int ST_ISBT128_CON			= 0x21;
    public static final int ST_JAPAN_POSTAL			= 0x22;
    public static final int ST_AUS_POSTAL			= 0x23;
    public static final int ST_DUTCH_POSTAL			= 0x24;
    public static final int ST_MAXICODE				= 0x25;
    public static final int ST_CANADIN_POSTAL		= 0x26;
    public static final int ST_UK_POSTAL				= 0x27;
	// Extended symbologies starts at 0x28
    public static final int ST_MACRO_PDF			= 0x28;
	public static final int ST_FR_LOT				= 0x2A;
    public static final int ST_MICRO_QR_CODE			= 0x2C;
    public static final int ST_AZTEC					= 0x2D;
	public static final int ST_RSS14					= 0x30;
	public static final int ST_RSS_LIMITET			= 0x31;
	public static final int ST_RSS_EXPANDED			= 0x32;
	public static final int ST_PARAMETER				= 0x33;
	public static final int ST_4STATE_US				= 0x34;
	public static final int ST_4STATE_US4			= 0x35;
	public static final int ST_ISSN					= 0x36;
	public static final int ST_SCANLET				= 0x37;
	public static final int ST_CUECODE				= 0x38;
	public static final int ST_MATRIX2OF5			= 0x39;
    // Composite Symbologies
	public static final int ST_UPCA_2				= 0x48;
	public static final int ST_UPCE0_2				= 0x49;
	public static final int ST_EAN8_2				= 0x4A;
	public static final int ST_EAN13_2				= 0x4B;
	public static final int ST_UPCE1_2				= 0x50;
	/**
	 * The CCA codes 0x51 to 0x58 and the CCB codes 0x61 to 0x68 list the base types in the same
	 * order, so a CCB code is its CCA counterpart plus 0x10, e.g. ST_CCA_EAN13 0x52 and
	 * ST_CCB_EAN13 0x62.
	 */
	public static final int ST_CCA_EAN128			= 0x51;
	public static final int ST_CCA_EAN13				= 0x52;
	public static final int ST_CCA_EAN8				= 0x53;
	public static final int ST_CCA_RSS_EXPANDED		= 0x54;
	public static final int ST_CCA_RSS_LIMITED		= 0x55;
	public static final int ST_CCA_RSS14				= 0x56;
	public static final int ST_CCA_UPCA				= 0x57;
	public static final int ST_CCA_UPCE				= 0x58;
	/**
	 * ST_CCC_EAN128 takes 0x59, the slot right after the CCA run, and has no counterpart for the
	 * other base types.
	 */
	public static final int ST_CCC_EAN128			= 0x59;
	public static final int ST_TLC39					= 0x5A;
	public static final int ST_CCB_EAN128			= 0x61;
	public static final int ST_CCB_EAN13				= 0x62;
	public static final int ST_CCB_EAN8				= 0x63;
	public static final int ST_CCB_RSS_EXPANDED		= 0x64;
	public static final int ST_CCB_RSS_LIMITED		= 0x65;
	public static final int ST_CCB_RSS14				= 0x66;
	public static final int ST_CCB_UPCA				= 0x67;
	public static final int ST_CCB_UPCE				= 0x68;
	// Misc. Symbologies
	public static final int ST_SIGNATURE_CAPTURE 	= 0x69;
	public static final int ST_MOA					= 0x6A;
	// PDF417 based
    public static final int ST_PDF417_PARAMETER		= 0x70;
	// Matrix 2 of 5 based
	public static final int ST_CHINESE2OF5			= 0x72;
	public static final int ST_KOREAN2OF5			= 0x73;
	// Data Matrix based
	public static final int ST_DATAMATRIX_PARAMETER	= 0x74;
	public static final int ST_CODEZ					= 0x75;
	// 5 Digit Supplement - UPC A/UPC E Based
	public static final int ST_UPCA_5				= 0x88;
    public static final int ST_UPCE0_5				= 0x89;
    public static final int ST_EAN8_5				= 0x8A;
    public static final int ST_EAN13_5				= 0x8B;
	public static final int ST_UPCE1_5				= 0x90;
	// Special Symbologies
	public static final int ST_MACRO_MICRO_PDF		= 0x9A;
	public static final int ST_OCRB					= 0xA0;
	public static final int ST_OCR					= 0xA1;
	public static final int ST_PARSED_DL				= 0xB1;
	public static final int ST_PARSED_UID			= 0xB2;
	public static final int ST_PARSED_NDC			= 0xB3;
	public static final int ST_DATABAR_COUPON		= 0xB4;
	public static final int ST_ISO15434				= 0xB5;
	public static final int ST_PARSED_XML			= 0xB6;
	public static final int ST_HAN_XIN_CODE			= 0xB7;

	/**
	 * Of the codes 0xC0 to 0xC9, only ST_GS1_DATAMATRIX, ST_GS1_QR and ST_UK_PLESSEY have cases,
	 * so the others return SCAN_SDT_OTHER.
	 */
	public static final int ST_CALIBRATION			= 0xC0; 
	public static final int ST_GS1_DATAMATRIX		= 0xC1; 
	public static final int ST_GS1_QR				= 0xC2; 
	public static final int ST_MAILMARK				= 0xC3; 
	public static final int ST_DOTCODE				= 0xC4; 
	public static final int ST_PSTAGE				= 0xC5;  
	public static final int ST_MULTICODE				= 0xC6;  
	public static final int ST_UK_PLESSEY			= 0xC7;
	public static final int ST_GRID_MATRIX			= 0xC8;  
	public static final int ST_HP_LINK				= 0xC9;  

	// Maps a Zebra symbology code to a UnifiedPOS scan data type; 501 for unmapped codes
	public static int getUPOSSymbology(int zebraSymbology, Object sender)
	{
		// On common JVMs, element 1 of the current thread's stack trace is this method, since
		// element 0 is getStackTrace itself. The name is therefore read at runtime, at the cost of
		// a stack capture on every call.
		final String curmethName = Thread.currentThread().getStackTrace ()[1].getMethodName ();
		// The '+' entry record here and the '-' exit record at the end share curmethName and
		// sender, so the two lines from one call can be paired. The raw code is logged in decimal,
		// so ST_EAN13 appears as 11.
		JCoreLogger.Log ('+', curmethName, false, new Object[] { sender, "zebraSymbology: " + zebraSymbology });
		
    	// Starting at SCAN_SDT_OTHER lets the ST_IATA case break without assigning and still
    	// return that value.
    	int uposSymbology = ScannerConst.SCAN_SDT_OTHER;
    	// An input with no case reaches the default branch, whether it is an undeclared value such
    	// as 0x29, a negative number or a value above 0xFF.
    	switch (zebraSymbology)
    	{
	        // Code 0 is the only input that yields SCAN_SDT_UNKNOWN rather than SCAN_SDT_OTHER.
	        case ZebraScannerSymbologies.ST_NOT_APP:
				uposSymbology = ScannerConst.SCAN_SDT_UNKNOWN;
				break;

	        // ST_C39FULL (0x13) shares the Code39 result with ST_CODE_39 (0x01), so a caller
	        // cannot tell the two apart from the returned value.
	        case ZebraScannerSymbologies.ST_CODE_39:
	        case ZebraScannerSymbologies.ST_C39FULL:
				uposSymbology = ScannerConst.SCAN_SDT_Code39;
				break;
				
	        case ZebraScannerSymbologies.ST_CODABAR:
	        	uposSymbology = ScannerConst.SCAN_SDT_Codabar;
				break;

	        case ZebraScannerSymbologies.ST_CODE_128:
	        	uposSymbology = ScannerConst.SCAN_SDT_Code128;
				break;

	        // ST_D2OF5 maps to SCAN_SDT_TF, ST_I2OF5 maps to SCAN_SDT_ITF and ST_MATRIX2OF5 maps
	        // to SCAN_SDT_TFMAT. ST_CHINESE2OF5 and ST_KOREAN2OF5 have no case.
	        case ZebraScannerSymbologies.ST_D2OF5:
	        	uposSymbology = ScannerConst.SCAN_SDT_TF;
				break;

	        case ZebraScannerSymbologies.ST_IATA:
	        	// keeps the initial value
				break;

	        case ZebraScannerSymbologies.ST_I2OF5:
	        	uposSymbology = ScannerConst.SCAN_SDT_ITF;
				break;

	        case ZebraScannerSymbologies.ST_CODE93:
	        	uposSymbology = ScannerConst.SCAN_SDT_Code93;
				break;

	        case ZebraScannerSymbologies.ST_UPCA:
	        	uposSymbology = ScannerConst.SCAN_SDT_UPCA;
				break;

	        // ST_UPCE0 (0x09) and ST_UPCE1 (0x10) both give SCAN_SDT_UPCE; their supplemented
	        // forms are handled further down.
	        case ZebraScannerSymbologies.ST_UPCE0:
	        case ZebraScannerSymbologies.ST_UPCE1:
	        	uposSymbology = ScannerConst.SCAN_SDT_UPCE;
				break;

	        case ZebraScannerSymbologies.ST_EAN8:
	        	uposSymbology = ScannerConst.SCAN_SDT_EAN8;
				break;

	        // ST_ISSN 0x36 is reported as plain EAN13, while ST_BOOKLAND 0x16 below is reported as
	        // the supplemental SCAN_SDT_EAN13_S.
	        case ZebraScannerSymbologies.ST_EAN13:
	        case ZebraScannerSymbologies.ST_ISSN:
	        	uposSymbology = ScannerConst.SCAN_SDT_EAN13;
				break;

	        case ZebraScannerSymbologies.ST_CODE11:
	        	uposSymbology = ScannerConst.SCAN_SDT_Code11;
				break;

	        case ZebraScannerSymbologies.ST_CODE49:
	        	uposSymbology = ScannerConst.SCAN_SDT_Code49;
				break;

	        case ZebraScannerSymbologies.ST_MSI:
	        	uposSymbology = ScannerConst.SCAN_SDT_MSI;
				break;

	        // Only the bare ST_EAN128 reaches SCAN_SDT_EAN128. Its composite forms ST_CCA_EAN128,
	        // ST_CCB_EAN128 and ST_CCC_EAN128 go to the composite types instead.
	        case ZebraScannerSymbologies.ST_EAN128:
	        	uposSymbology = ScannerConst.SCAN_SDT_EAN128;
				break;

	        case ZebraScannerSymbologies.ST_PDF417:
	        	uposSymbology = ScannerConst.SCAN_SDT_PDF417;
				break;

	        case ZebraScannerSymbologies.ST_CODE16K:
	        	uposSymbology = ScannerConst.SCAN_SDT_Code16k;
				break;

	        case ZebraScannerSymbologies.ST_UPCD:
	        	uposSymbology = ScannerConst.SCAN_SDT_UPCD1;
				break;
				
	        case ZebraScannerSymbologies.ST_TRIOPTIC:
	        	uposSymbology = ScannerConst.SCAN_SDT_TRIOPTIC39;
				break;
				
	        // For example, input 0x8B (ST_EAN13_5) matches this group and returns
	        // SCAN_SDT_EAN13_S, the same result as 0x4B and 0x16.
	        case ZebraScannerSymbologies.ST_BOOKLAND:
	        case ZebraScannerSymbologies.ST_EAN13_2:
	        case ZebraScannerSymbologies.ST_EAN13_5:
	        	uposSymbology = ScannerConst.SCAN_SDT_EAN13_S;
				break;
				
	        case ZebraScannerSymbologies.ST_ISBT128:
	        	uposSymbology = ScannerConst.SCAN_SDT_ISBT128;
				break;

	        // ST_MICRO_PDF 0x1A becomes SCAN_SDT_UPDF417. ST_MACRO_PDF, ST_MICRO_PDF_CCA and
	        // ST_MACRO_MICRO_PDF have no case and return SCAN_SDT_OTHER.
	        case ZebraScannerSymbologies.ST_MICRO_PDF:
	        	uposSymbology = ScannerConst.SCAN_SDT_UPDF417;
				break;

	        case ZebraScannerSymbologies.ST_DATAMATRIX:
	        	uposSymbology = ScannerConst.SCAN_SDT_DATAMATRIX;
				break;

	        case ZebraScannerSymbologies.ST_QR_CODE:
	        	uposSymbology = ScannerConst.SCAN_SDT_QRCODE;
				break;
				
	        case ZebraScannerSymbologies.ST_POSTNET_US:
	        	uposSymbology = ScannerConst.SCAN_SDT_PostNet;
				break;
				
	        case ZebraScannerSymbologies.ST_PLANET_CODE:
	        	uposSymbology = ScannerConst.SCAN_SDT_UsPlanet;
				break;

	        case ZebraScannerSymbologies.ST_CODE_32:
	        	uposSymbology = ScannerConst.SCAN_SDT_Code32;
				break;

	        // ST_ISBT128_CON 0x21 gives the same SCAN_SDT_ISBT128 as ST_ISBT128 0x19, so the two
	        // cannot be told apart after mapping.
	        case ZebraScannerSymbologies.ST_ISBT128_CON:
	        	uposSymbology = ScannerConst.SCAN_SDT_ISBT128;
				break;

	        case ZebraScannerSymbologies.ST_JAPAN_POSTAL:
	        	uposSymbology = ScannerConst.SCAN_SDT_JapanPost;
				break;

	        case ZebraScannerSymbologies.ST_AUS_POSTAL:
	        	uposSymbology = ScannerConst.SCAN_SDT_AusPost;
				break;

	        case ZebraScannerSymbologies.ST_DUTCH_POSTAL:
	        	uposSymbology = ScannerConst.SCAN_SDT_DutchKix;
				break;
				
	        case ZebraScannerSymbologies.ST_MAXICODE:
	        	uposSymbology = ScannerConst.SCAN_SDT_MAXICODE;
				break;
				
	        case ZebraScannerSymbologies.ST_CANADIN_POSTAL:
	        	uposSymbology = ScannerConst.SCAN_SDT_CanPost;
				break;
				
	        case ZebraScannerSymbologies.ST_UK_POSTAL:
	        	uposSymbology = ScannerConst.SCAN_SDT_UkPost;
				break;
				
	        case ZebraScannerSymbologies.ST_MICRO_QR_CODE:
	        	uposSymbology = ScannerConst.SCAN_SDT_UQRCODE;
				break;

	        case ZebraScannerSymbologies.ST_AZTEC:
	        	uposSymbology = ScannerConst.SCAN_SDT_AZTEC;
				break;

	        // ST_RSS_LIMITET 0x31 has no case between ST_RSS14 and ST_RSS_EXPANDED, so it returns
	        // SCAN_SDT_OTHER.
	        case ZebraScannerSymbologies.ST_RSS14:
	        	uposSymbology = ScannerConst.SCAN_SDT_RSS14;
				break;

	        case ZebraScannerSymbologies.ST_RSS_EXPANDED:
	        	uposSymbology = ScannerConst.SCAN_SDT_RSS_EXPANDED;
				break;

	        case ZebraScannerSymbologies.ST_MATRIX2OF5:
	        	uposSymbology = ScannerConst.SCAN_SDT_TFMAT;
				break;

	        case ZebraScannerSymbologies.ST_UPCA_2:
	        case ZebraScannerSymbologies.ST_UPCA_5:
	        	uposSymbology = ScannerConst.SCAN_SDT_UPCA_S;
				break;

	        case ZebraScannerSymbologies.ST_UPCE0_2:
	        case ZebraScannerSymbologies.ST_UPCE1_2:
	        case ZebraScannerSymbologies.ST_UPCE0_5:
	        case ZebraScannerSymbologies.ST_UPCE1_5:
	        	uposSymbology = ScannerConst.SCAN_SDT_UPCE_S;
				break;

	        case ZebraScannerSymbologies.ST_EAN8_2:
	        case ZebraScannerSymbologies.ST_EAN8_5:
	        	uposSymbology = ScannerConst.SCAN_SDT_EAN8_S;
				break;

	        // All eight CCA codes collapse to SCAN_SDT_CCA whatever their base: 0x52 and 0x57 both
	        // return it, and the base type cannot be recovered from the result.
	        case ZebraScannerSymbologies.ST_CCA_EAN13:
	        case ZebraScannerSymbologies.ST_CCA_EAN8:
	        case ZebraScannerSymbologies.ST_CCA_RSS_EXPANDED:
	        case ZebraScannerSymbologies.ST_CCA_RSS_LIMITED:
	        case ZebraScannerSymbologies.ST_CCA_RSS14:
	        case ZebraScannerSymbologies.ST_CCA_UPCA:
	        case ZebraScannerSymbologies.ST_CCA_UPCE:
	        case ZebraScannerSymbologies.ST_CCA_EAN128:
	        	uposSymbology = ScannerConst.SCAN_SDT_CCA;
				break;

	        case ZebraScannerSymbologies.ST_CCC_EAN128:
	        	uposSymbology = ScannerConst.SCAN_SDT_CCC;
				break;

	        case ZebraScannerSymbologies.ST_TLC39:
	        	uposSymbology = ScannerConst.SCAN_SDT_TLC39;
				break;

	        // The eight CCB codes, 0x61 through 0x68, collapse the same way onto SCAN_SDT_CCB.
	        case ZebraScannerSymbologies.ST_CCB_EAN13:
	        case ZebraScannerSymbologies.ST_CCB_EAN8:
	        case ZebraScannerSymbologies.ST_CCB_RSS_EXPANDED:
	        case ZebraScannerSymbologies.ST_CCB_RSS_LIMITED:
	        case ZebraScannerSymbologies.ST_CCB_RSS14:
	        case ZebraScannerSymbologies.ST_CCB_UPCA:
	        case ZebraScannerSymbologies.ST_CCB_UPCE:
	        case ZebraScannerSymbologies.ST_CCB_EAN128:
	        	uposSymbology = ScannerConst.SCAN_SDT_CCB;
				break;
				
	        // ST_OCR 0xA1 maps to SCAN_SDT_OCRA and ST_OCRB 0xA0 maps to SCAN_SDT_OCRB. The cases
	        // need not follow numeric order for the switch to work.
	        case ZebraScannerSymbologies.ST_OCR:
	        	uposSymbology = ScannerConst.SCAN_SDT_OCRA;
				break;

	        case ZebraScannerSymbologies.ST_OCRB:
	        	uposSymbology = ScannerConst.SCAN_SDT_OCRB;
				break;

	        case ZebraScannerSymbologies.ST_GS1_DATAMATRIX:
	        	uposSymbology = ScannerConst.SCAN_SDT_GS1DATAMATRIX;
				break;

	        case ZebraScannerSymbologies.ST_GS1_QR:
	        	uposSymbology = ScannerConst.SCAN_SDT_GS1QRCODE;
				break;
				
	        case ZebraScannerSymbologies.ST_UK_PLESSEY:
	        	uposSymbology = ScannerConst.SCAN_SDT_PLESSEY;
				break;
				
	        case ZebraScannerSymbologies.ST_HAN_XIN_CODE:
	        	uposSymbology = ScannerConst.SCAN_SDT_HANXIN;
				break;
				
    		// This reassigns the starting value. Every code without a case ends here, including
    		// ST_COUPON, ST_SIGNATURE_CAPTURE, the ST_PARSED codes and ST_DOTCODE.
    		default:
    			uposSymbology = ScannerConst.SCAN_SDT_OTHER;
    			break;
    	}
		// Logging before the return lets the exit record show the exact value the caller receives.
		JCoreLogger.Log ('-', curmethName, false, new Object[] { sender, "uposSymbology: " + uposSymbology });
        return uposSymbology;
	}
}
