/*
 * Abstract base for models that are propagation data nodes and model-table entries; its
 * constructors only forward either an identity with a read-only flag, or a stream with properties
 * that may throw IOException.
 */
package se.telsatia.map.model;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.propagation.PropagationDataNode;
import se.telsatia.map.data.modeltable.ModelTableInterface;

public abstract class AbstractBasicModel extends PropagationDataNode implements ModelTableInterface {

	public AbstractBasicModel(String identity, boolean readOnly) {
		super(identity, readOnly);
	}

	public AbstractBasicModel(RandomInputStream inputStream, MapProperty properties) throws IOException {
		super(inputStream, properties);
	}
}
