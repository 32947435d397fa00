package se.telsatia.map.dataimport;

import java.util.Random;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.performace.RuntimeInfo;

/**
 * Reusable number holder that parses decimal text from raw bytes without creating a String; one
 * instance can be refilled for every cell.
 */
public class FastDecimal {

	private byte sarray[];
	private boolean isMissing;
	private short size;
	private double value;

	public final boolean equalsIgnoreCase(String str){
		if (str.length()==size){
			for (int i=0;i<size;i++)
				if (Character.toLowerCase(str.charAt(i))!=Character.toLowerCase((char)sarray[i]))
					return false;
			return true;
		}
		return false;
	}

	/**
     * Parses the bytes as a decimal number
     * @param s the bytes to parse
     * @param _size number of bytes to parse
     * @return true if the bytes could not be parsed (value is then marked as missing)
     */
    public final boolean parseString(final byte[] s,final short _size)
    {
        // The array is kept by reference, so getString, isNaN and getByteAt read whatever the
        // caller's buffer holds later.
        short len = _size;
        sarray=s;
        size=_size;
        value=0;    //default value
        isMissing=true; //default is missing
        int i=0;    //index to s
        double sign = 1.0;
        // skip blank characters and optional +/- preceding numeric data
    loop1:for( ;i<len;i++)
             switch( s[i] )
             {
            case ' ': case '\r': case '\n': case '\t':
                break;
            // Falls through to default on purpose: a plus sign is skipped and the digits start at
            // the next byte.
            case '+': i++;
            default:
                break loop1;
            // Only one sign is taken; a second "-" after this one reaches the exponent branch
            // below and is rejected.
            case '-': sign=-1; i++;
            break loop1;
             }
    double first = 0.0;     //numbers after ".": 0.1234 -> first=1234
    double last = 0.0;      //numbers before ".": 12.34 -> last=12
    int digitCount = 0;     //number of decimals (counts from right) for adjusting number: 0.1234 -> digitCount=4
    double exponentSlope = 1.0;      // sign of exponent when exponentUsed
    double exponentFrom = 0.0;      //numbers after "e"
    boolean decimalPlaces = false;  //Number is followed by decimal places
    boolean exponentUsed = false;   //Number followed by "e"
    boolean exponentSet = false;      //Operator "+"/"-" set after "e"
    // parse rest of the numbers
    for( ;i<len;i++)
         {
             // Whitespace inside the number is skipped, so "1 2" parses as 12 and trailing blanks
             // are accepted.
             switch( s[i] )
             {
            case ' ': case '\r': case '\n': case '\t':
                break;
            case '.':
            // Comma is taken as a decimal separator too, so "1,5" gives 1.5 and not a thousands
            // group.
            case ',':
                if( decimalPlaces ) //has "." already been set before current index?
                {
                    isMissing=true;    //if yes: error
                    return true;
                }
                decimalPlaces = true;   //if no: "." has just been reached
                break;
            case '+':
                // A sign is only legal straight after "e", e.g. "2.5e-3"; a sign after the first
                // exponent digit ends parsing with an error.
                if( exponentUsed & !exponentSet )   //"+" is right after "e"
                    exponentSet = true;             //"e+" has been found
                else
                {
                    isMissing=true;                 //"+" in wrong place -> error
                    return true;
                }
                break;
            case '-':   //Same logic as for "+"
                if( exponentUsed & !exponentSet )
                {
                    exponentSet = true;
                    exponentSlope=-1;
                }
                else
                {
                    isMissing=true;
                    return true;
                }
                break;
            case 'E':
            case 'e':
                if( exponentUsed ) //has "e" already been set before current index?
                {
                    isMissing=true;    //if yes: error
                    return true;
                }
                exponentUsed = true;    //if no: "e" has just been reached
                break;
            case '0':
                // Leading zeros before the point only mark the value as present, so "0" alone is
                // not missing; zeros after the point or after a nonzero digit fall through as
                // ordinary digits.
                if( !decimalPlaces & (last == 0) )	//Ignore leading zeros
                {
                	isMissing=false;
                	break;
                }
            case '1': case '2': case '3': case '4': case '5':
            case '6': case '7': case '8': case '9':
                int k = s[i] - '0';
                if( exponentUsed )
                    exponentFrom = exponentFrom * 10 + k;
                else if( decimalPlaces )
                {
                    first = first * 10 + k;
                    digitCount++;
                }
                else
                    last = last * 10 + k;
                isMissing=false;
                break;
            default:
                isMissing=true;
                return true;
             }
         }
    // Example: "12.34e2" gives last=12, first=34, digitCount=2, exponentFrom=2, so (12+0.34)*100 =
    // 1234.
    if (exponentUsed)
    	value=sign*(last+first*Math.pow(10.0,-digitCount))*Math.pow(10.0,exponentSlope*exponentFrom);
    else
        value=sign*(last+first*Math.pow(10.0,-digitCount));

    // The loop only ends early through the returns above, so on normal completion this is false; a
    // blank or sign-only string also returns false but stays missing.
    return i!=len;
    }

	public final boolean isNaN()
	{
		// Case sensitive: only the exact bytes "NaN" match.
		return size==3 && sarray[0]=='N' && sarray[1]=='a' && sarray[2]=='N';
	}


	/**
     * Tries to parse contents of str as a double precision
     * @param str a String with numbers in string format
     * @return this
     */
    public final FastDecimal parseString(final String str)
    {
		// Uses the platform default charset; the length passed is the character count, which
		// differs from the byte count for non-ASCII text.
		byte v[]=str.getBytes();
		parseString(v, (short) str.length());
		return this;
    }

    public final FastDecimal setValueOrError(Float f)
    {
		if (f==null)
			return error();
		return setValue( f.floatValue() );
    }

    public final FastDecimal setValueOrError(Double f)
    {
		if (f==null)
			return error();
		return setValue( f.doubleValue() );
    }

    public final FastDecimal setValue(double p_value)
    {
    	this.value=p_value;
    	isMissing=Double.isNaN(p_value) || Double.isInfinite(p_value);
    	// Size -1 marks a value set directly with no text, so getString returns "" and isEmpty is
    	// false.
    	size=-1;
    	return this;
    }

    public final double getValue()
    {
		return value;
    }

    public final FastDecimal error()
    {
    	isMissing=true;
    	value=0;
    	return this;
    }

    public final int getSize()
    {
		if (sarray==null)
			return 0;
		// Clamps a size longer than the buffer so callers never index past the array.
		if (size>sarray.length)
			size=(short)sarray.length;
		return size;
    }

    public final String getString()
    {
    	if (size<0)
    		return "";
		return new String(sarray,0,size);
    }

	public final boolean isMissing()
{
    return isMissing;
}

	public final boolean isEmpty()
    {
		return size==0;
    }

	@Override
	public final String toString()
	{
		if( isMissing ) return "MV";
		return NiceDataFormat.toString(value);
	}

	public final byte getByteAt(int index)
	{
		if (sarray==null || index>=sarray.length)
			return 0;
		return sarray[index];
	}

	/**
	 * Self test: compares parse results with Double.parseDouble on one million random strings
	 * within 1e-8, then times both parsers.
	 */
	public static void main(String s[])
	{
		FastDecimal strNumber=new FastDecimal();

    	Random rand=new Random();
        // Fixed seed so every run tests the same strings.
        rand.setSeed(0);
        int NUM=1000000;
        byte array[][]=new byte[NUM][];
        for(int i=0;i<NUM;i++)
        	array[i]=(String.valueOf(0.000001*(rand.nextDouble()-0.5))).getBytes();
		System.out.println("Testing correctness for parseString");

		for (int i=0;i<NUM;i++){
			strNumber.parseString(array[i],(short)array[i].length);
			double realNumber=0;
			String sRealNumber="";
			try{
				realNumber=Double.parseDouble(sRealNumber=new String(array[i]));
			}catch(NumberFormatException nfe){
				if (!strNumber.isMissing())
					System.out.println("Parse Error (missing value not marked as such)");
				continue;
			}
			if (Math.abs(strNumber.getValue()-realNumber)>0.00000001)
				System.out.println("Parse Error. Found "+strNumber.getValue()+" expected "+realNumber+" ("+sRealNumber+")");
		}
		System.out.println("Testing performance for parseString");

		RuntimeInfo ri=new RuntimeInfo();
		for (int i=0;i<NUM;i++){
			strNumber.parseString(array[i],(short)array[i].length);
		}
		System.out.println(ri);


		System.out.println("Testing performance for valueOf");
		ri.reset();
		for (int i=0;i<NUM;i++){
			try{
				Double.parseDouble(new String(array[i]));
			}catch(NumberFormatException nfe){}
		}
		System.out.println(ri);



		strNumber.parseString(new byte[]{'1','0','e','1','0'}, (short) 5);
		System.out.println(
			strNumber.getValue()+" "+(strNumber.isMissing()?"Missing":""));


		strNumber.parseString("2.5350000e+000".getBytes(), (short) 14);
		System.out.println(
			strNumber.getValue()+" "+(strNumber.isMissing()?"Missing":""));
	}

}
