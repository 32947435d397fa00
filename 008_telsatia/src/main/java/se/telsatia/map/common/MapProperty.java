package se.telsatia.map.common;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import se.telsatia.map.datasetcontainer.DataTreeInterface;

/**
 * Data node property handling. Properties are used for general save and transfer of properties accessible by name. 
 *
 */
public class MapProperty extends HashMap<String, Object> {
	private Object lastValue;
	private String prefix = "";
	private Vector<String> ErrorLogg;
	
	/** Begins a property block and places the stream at the position inside that block
	 * @param rs stream
	 * @param key key
	 * @return true if the property was found
	 * @throws IOException
	 * */
	public boolean beginPropertyBlock(final RandomInputStream rs, final String key) throws IOException{
		if(hasProperty(key)){
			// The offset of a property block is stored as a Long; any other type fails the cast.
			final long l = getLVLong();
			rs.seek(l);
			return true;
		}
		return false;
	}
	
	/** Clears all properties and drops the logger. */
	public void cleanUp(){
		clear();
		// Dropping lastValue prevents a stale value from being read by a later getLV call.
		lastValue = null;
		ErrorLogg = null;
	}
	
	/** create a MapProperty entity.
	 * @param Logg logger
	 */
	public MapProperty(final Vector<String> Logg){
		ErrorLogg = Logg;
	}
	
	/** get Last Value as boolean.
	 * @return boolean
	 */
	public boolean getLVBoolean(){
		// All getLV methods read the value left by the most recent hasProperty call. A value of
		// another type throws ClassCastException.
		return ((Boolean)lastValue).booleanValue();
	}

	/** get Last Value as boolean array.
	 * @return boolean array
	 */
	public boolean[] getLVBooleanArray(){ return (boolean[])lastValue; }
	
	/** get Last Value as 2D boolean array.
	 * @return 2D boolean array
	 */	
	public boolean[][] getLVBooleanArray2d() { return (boolean[][])lastValue; }
	
	/** get Last Value as byte.
	 * @return byte
	 */	
	public byte getLVByte(){
		return ((Byte)lastValue).byteValue();
	}
	
	/** get Last Value as Dimension.
	 * @return Dimension
	 */
	public Dimension getLVDim(){
		// Expects an int array of at least two elements: width, then height.
		final int[] i = getLVIntArray();
		return new Dimension(i[0], i[1]);
	}
	
	/** get Last Value as double.
	 * @return double
	 */
	public double getLVDouble(){
		return ((Double)lastValue).doubleValue();
	}
	
	/**get Last Value as double array.
	 * @return double array
	 */
	public double[] getLVDoubleArray() { return (double[])lastValue; }

	/**get Last Value as 2D double array.
	 * @return 2D double array
	 */
	public double[][] getLVDoubleArray2d() { return (double[][])lastValue; }

	/**get Last Value as float array.
	 * @return float array
	 */
	public float[] getLVFloatArray() { return (float[])lastValue; }

	/**get Last Value as float.
	 * @return float
	 */
	public float getLVFloat() { return ((Float)lastValue).floatValue(); }
	
	
	/**get Last Value as int.
	 * @return int
	 */
	public int getLVInt(){ return ((Integer)lastValue).intValue(); }
	
	/** get Last Value as int array.
	 * @return int array
	 */
	public int[] getLVIntArray(){ return (int[])lastValue; }
	
	/**get Last Value as 2D int array.
	 * @return 2D int array
	 */
	public int[][] getLVIntArray2d(){ return (int[][])lastValue; }
	
	/**get Last Value as long.
	 * @return long
	 */
	public long getLVLong(){ return ((Long)lastValue).longValue(); }
	
	/**get Last Value as long array.
	 * @return long array
	 */
	public long[] getLVLongArray() { return (long[])lastValue; }
	

	/**get Last Value as point.
	 * @return point
	 */
	public Point getLVPoint(){
	 	// Expects an int array of at least two elements: x, then y.
	 	final int[] i = getLVIntArray();
	 	return new Point(i[0], i[1]);
	 }
	
	/**get Last Value as Properties.
	 * @return Properties
	 */
	public Properties getLVProperty() { return(Properties)lastValue; }
	
	/**get Last Value as String.
	 * @return String
	 */
	public String getLVStringUTF(){
		// Uses toString, so any stored type is accepted, not only String.
		return lastValue.toString();
	}
	
	/** get Last Value as String array.
	 * @return String array
	 */
	public String[] getLVStringUTFArray() { return(String[])lastValue; }
	
	/** get Prefix.
	 * @return prefix
	 */
	public String getPrefix() {
		return prefix;
	}
	
	/** get property.
	 * @param key key
	 * @return propteries
	 */
	public Properties getProperty(final String key){
		// Returns null when the key is absent.
		if(hasProperty(key)) return getLVProperty();
		return null;
	}
	
	/** get boolean property.
	 * @param key key
	 * @return property.
	 */
	 public boolean getPropertyBoolean(final String key) { return getPropertyBoolean(key, false);}

	 /**get boolean property.
	 * @param key key
	 * @param def default
	 * @return property.
	 */
	public boolean getPropertyBoolean(final String key, final boolean def){
		if(hasProperty(key)){ 
			return getLVBoolean();
		}
		return def;
	}
	

	 /**get boolean array property.
	 * @param key key
	 * @return property.
	 */
	public boolean[] getPropertyBooleanArray(final String key) { return getPropertyBooleanArray(key, null);}

	/**get boolean array property.
	* @param key key
	* @param def default
	* @return property.
	*/
	public boolean[] getPropertyBooleanArray(final String key, final boolean[] def) {
		if(hasProperty(key)){ 
			return getLVBooleanArray();
		}
		return def;
	}

	 /**get boolean 2D array property.
	 * @param key key
	 * @return property.
	 */
	public boolean[][] getPropertyBooleanArray2d(final String key) { return getPropertyBooleanArray2d(key, null);}

	/**get boolean 2D array property.
	* @param key key
	* @param def default
	* @return property.
	*/
	public boolean[][] getPropertyBooleanArray2d(final String key, final boolean[][] def) {
		if(hasProperty(key)){ 
			return getLVBooleanArray2d();
		}
		return def;
	}

	/**get byte property.
	 * @param key key
	 * @return property.
	 */
	public byte getPropertyByte(final String key){ return getPropertyByte(key, (byte) 0);}
	
	/**get byte property.
	 * @param key key
	 * @param dflt default
	 * @return property.
	 */
	public byte getPropertyByte(final String key, final byte dflt){
		if(hasProperty(key)){
			return getLVByte();
		}
		return dflt;
	}
	
	/**get double property.
	 * @param key key
	 * @return property.
	 */
	public double getPropertyDouble(final String key) { return getPropertyDouble(key, 0);}
	
	/**get double property.
	 * @param key key
	 * @param def default
	 * @return property.
	 */
	public double getPropertyDouble(final String key, final double def) {
		if(hasProperty(key)){ 
			return getLVDouble();
		}
		return def;
	}

	/**get double array property.
	 * @param key key
	 * @return property.
	 */
	public double[] getPropertyDoubleArray(final String key) { return getPropertyDoubleArray(key, null);}

	/**get double array property.
	* @param key key
	* @param def default
	* @return property.
	*/
	public double[] getPropertyDoubleArray(final String key, final double[] def) {
		if(hasProperty(key)){ 
			return getLVDoubleArray();
		}
		return def;
	}

	public double[][] getPropertyDoubleArray2d(final String key) { return getPropertyDoubleArray2d(key, null);}

	/**get 2D double array property.
	 * @param key key
	* @param def default
	* @return property.
	*/
	public double[][] getPropertyDoubleArray2d(final String key, final double[][] def) {
		if(hasProperty(key)){ 
			return getLVDoubleArray2d();
		}
		return def;
	}

	
	/**get float array property.
	 * @param key key
	 * @param def default
	 * @return property.
	 */
	public float[] getPropertyFloatArray(final String key, final float[] def) {
		if(hasProperty(key)){ 
			return getLVFloatArray();
		}
		return def;
	}
	
	/**get float property.
	 * @param key key
	 * @return property.
	 */
	public float getPropertyFloat(final String key){ return getPropertyFloat(key, 0);}
	
	/** get float property.
	 * @param key key
	 * @param dflt default
	 * @return property.
	 */
	public float getPropertyFloat(final String key, final float dflt) {
		if(hasProperty(key)){ 
			return getLVFloat();
		}
		return dflt;
	}

	/**get integer property.
	 * @param key key
	 * @return property.
	 */
	public int getPropertyInt(final String key){ return getPropertyInt(key, 0);}
	
	/** get integer property.
	 * @param key key
	 * @param def default
	 * @return property.
	 */
	public int getPropertyInt(final String key, final int def) {
		if(hasProperty(key)){
			return getLVInt();
		}
		return def;
	}

	/**get integer array property.
	 * @param key key
	 * @param def default
	 * @return property.
	 */
	public int[] getPropertyIntArray(final String key, final int[] def) {
		if(hasProperty(key)){
			return getLVIntArray();
		}
		return def;
	}

	
	/**getter.
	 * @param key key
	 * @param def default
	 * @return int array.
	 */
	public int[][] getPropertyIntArray2d(final String key, final int[][] def){
		if(hasProperty(key)){
			return getLVIntArray2d();
		}
		return def;
	}
	
	/**getter.
	 * @param key key
	 * @return long.
	 */
	public long getPropertyLong(final String key) { return getPropertyLong(key, 0);}
		
	/**getter.
	 * @param key key
	 * @param def default
	 * @return long.
	 */
	public long getPropertyLong(final String key, final long def) {
		if(hasProperty(key)){ 
			return getLVLong();
		}
		return def;
	}

	/**getter.
	 * @param key key
	 * @return string.
	 */
	public String getPropertyStringUTF(final String key) { return getPropertyStringUTF(key, null);}
 	
	/**getter.
	 * @param key key
	 * @param def default
	 * @return string.
	 */
	public String getPropertyStringUTF(final String key, final String def) {
		if(hasProperty(key)){ 
			return getLVStringUTF();
		}
		return def;
	}

	/**getter.
	 * @param key key
	 * @return string array.
	 */
	public String[] getPropertyStringUTFArray(final String key) { return getPropertyStringUTFArray(key, null);}
	
	/**getter.
	 * @param key key
	 * @param def default
	 * @return string array.
	 */
	public String[] getPropertyStringUTFArray(final String key, final String[] def) {
		if(hasProperty(key)){ 
			return getLVStringUTFArray();
		}
		return def;
	}
	
	/**getter.
	 * @param key key
	 * @return point.
	 */
	public Point getProperyPoint(final String key){
		if(hasProperty(key)){
			return getLVPoint();
		}
		return null;	
	}

	/**getter.
	 * @param key key
	 * @return boolean.
	 */
	public boolean hasProperty(final String key){
		// Sets lastValue as a side effect, so the getLV methods must be called directly after this
		// without another lookup. The stored key carries the prefix, while the logged key does
		// not.
		lastValue = get(prefix+key);
		if(lastValue == null){
			// Every missing key is appended to the shared log, including lookups that only supply
			// a default.
			ErrorLogg.addElement("Cannot find property: "+key);
		}
		return (lastValue != null);
	}
	
	/**remove.
	 * @param key key
	 * @return MapProperty.
	 */
	public MapProperty removeProperty(final String key){
		// Returns this so removals can be chained.
		remove(prefix+key);
		return this;
	}
	
	/**reolve node from name.
	 * @param owner owner
	 * @param rs stream
	 * @param key key
	 * @return tree
	 * @throws IOException IO exception
	 */
	public DataTreeInterface resolveNodeFromName(final Object owner, final RandomInputStream rs, final String key) throws IOException{
		if(hasProperty(key)){
			// The node reference is stored as an Integer ID and resolved through the stream.
			return rs.resolveNodeFromID(owner, getLVInt());
		}
		return null;
	}
	
	/**reolve node from name.
	 * @param rs stream
	 * @param key key
	 * @return tree
	 * @throws IOException IO exception
	 */
	public DataTreeInterface resolveNodeFromName(final RandomInputStream rs, final String key) throws IOException{
		return resolveNodeFromName(null,rs, key);
	}
	
	/** set prefix.
	 * @param prefix prefix.
	 */
	public void setPrefix(final String prefix){
		this.prefix = prefix;
	}

}
