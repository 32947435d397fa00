package se.telsatia.map.common.resource;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;

/**
 * This class is a container for all resources in the map environment. It works
 * as a normal data container but is not shown in the tree.
 * 
 */
public class ResourceNode extends DataContainer {

    public ResourceNode() {
        // Nodes created in memory are named "Resources", which is the name ResourceManager looks
        // up on the root.
        super("Resources", (byte) 8);
    }

    public ResourceNode(RandomInputStream fi, MapProperty p) throws IOException {
        super(fi, p);
    }

    @Override
    public byte getTreeType() {
        return 4;
    }

    /**
     * This node should not be shown.
     */
    @Override
    public boolean isVisibleInTree() {
        return (false);
    }

    /**
     * Lets listeners on this node know that a resource's name has changed. A null resource does
     * nothing.
     */
    public void triggerRenameEvent(ImageResource resource) {
        if (resource != null) {
            triggerPropertyEvent(new DataTreeEvent(resource, resource, resource.toString()));
        }
    }
}
