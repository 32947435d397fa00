/*
 * A persistable tree node that points at a ModelInterface together with a start index, an end
 * index and a component count. One constructor builds it directly; the other restores it from a
 * stream. SavePropertyLocal writes the same four values under the keys mi, si, ei and comp, so the
 * keys here and in the stream constructor must stay in step.
 */
package se.telsatia.map.model;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeClass;

public class ModelWrapper extends DataTreeClass
{
	private int start_index;
	private int end_index;
	private int components;
	private final ModelInterface modelInteface;

	public ModelWrapper(ModelInterface modelInterface, int si, int ei, int component)
	{
            // The node's label is taken from the model's toString.
            super(modelInterface.toString());
            this.modelInteface = modelInterface;
            start_index = si;
            end_index = ei;
            components = component;
	}

	public ModelWrapper(RandomInputStream is, MapProperty p) throws IOException
	{
            super(is, p);
            // The wrapped model is restored through the stream property named mi, before any of
            // the integer values.
            modelInteface = (ModelInterface)p.resolveNodeFromName(is, "mi");
            // Each integer is read only when its key is present; a missing key leaves the field at
            // 0.
            if (p.hasProperty("si"))
            {
                start_index = p.getLVInt();
            }
            if (p.hasProperty("ei"))
            {
                end_index = p.getLVInt();
            }
            if (p.hasProperty("comp"))
            {
                components = p.getLVInt();
            }
	}

	public int getComponents()
	{
            return components;
	}

	public int getEndIndex()
	{
            return end_index;
	}

	public ModelInterface getModelInterface()
	{
            return modelInteface;
	}

	public byte getNodeType()
	{
            return 0;
	}

	public int getStartIndex()
	{
            return start_index;
	}

	public byte getTreeType()
	{
            return 3;
	}

	protected void SavePropertyLocal(RandomOutputStream os) throws IOException
	{
            // The integers are written in the order si, ei, comp, which is the order the stream
            // constructor checks them.
            os.writePropertyNode("mi", modelInteface);
            os.writePropertyInt("si", start_index);
            os.writePropertyInt("ei", end_index);
            os.writePropertyInt("comp", components);
	}
}
