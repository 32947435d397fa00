/*
 * Primitive type codes 0 to 5 that index the parallel name and byte-size arrays, so TYPE_FLOAT,
 * which is 4, gives "Float" and 4 bytes.
 */
package se.telsatia.map.datasetcontainer.matrix;

public interface DataTypeInterface {

	public int TYPE_BYTE = 0;
	public int TYPE_SHORT = 1;
	public int TYPE_INT = 2;
	public int TYPE_LONG = 3;
	public int TYPE_FLOAT = 4;
	public int TYPE_DOUBLE = 5;
	public String TYPE_DESCR[] = { "Byte", "Short", "Integer", "Long", "Float", "Double" };
	public int TYPE_SIZE[] = { 1, 2, 4, 8, 4, 8 };

}
