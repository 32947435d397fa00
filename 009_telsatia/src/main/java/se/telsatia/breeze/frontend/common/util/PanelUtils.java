/*
 * Collects the text input panels that belong to the same form as a given component. It first
 * climbs from the component's parent to the nearest BreezeTextComponentAncestor, stopping at a
 * BreezeFrame. It then searches that ancestor depth-first for AbstractBreezeTextPanel descendants.
 * The result is ordered by y position.
 */
package se.telsatia.breeze.frontend.common.util;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.swing.AbstractBreezeTextPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;

public class PanelUtils {
	
	/**
	 * Finds all text input fields below the nearest text component ancestor
	 * @param component the component whose related fields are searched
	 * @return list of related components, sorted vertically
	 */
	public static List<AbstractBreezeTextPanel> findAllRelatedInputfields( JComponent component) {
		final List<AbstractBreezeTextPanel> componentsOfInterest = new ArrayList<>();
		
		// Without such an ancestor, the result is an empty list.
		Container base = findBasePanel(component);
		Container context = component.getParent();
		
		if (base != null) {
			findTextComponentChildren(base, context, componentsOfInterest);
		}
		
		//Sort by vertical
		Collections.sort(componentsOfInterest, Comparator.comparing( JComponent::getY ));
		return componentsOfInterest;
	}
	
	private static Container findBasePanel(final JComponent component) {
		// The search starts above the component, so the component itself is never chosen as the
		// base.
		Container parent = component.getParent();
		
		while(parent != null) {
			
			if (parent instanceof BreezeTextComponentAncestor) {
				return parent;
			} else if ( parent instanceof BreezeFrame ) {
				// The climb stops at the frame, so ancestors above it are never searched.
				break;
			}
			
			parent = parent.getParent();
		}
		
		return null;
	}
	
	private static void findTextComponentChildren(final Container base, final Container context,
			final List<AbstractBreezeTextPanel> componentsOfInterest) {
		if (context instanceof BreezeTable)
		{
			BreezeTable table = (BreezeTable) context;
			
			final TableModel model = table.getModel();
            for (int i = 0; i < model.getRowCount(); ++i)
        	{
                for (int j = 0; j < model.getColumnCount(); ++j)
                {
                }
            }
		}
		
		for (final Component child : base.getComponents()) {
			// Matching panels are added without searching inside them, so nested text panels are
			// not collected separately.
			if ( child instanceof AbstractBreezeTextPanel ) {
				componentsOfInterest.add( (AbstractBreezeTextPanel) child );
			} else if ( child instanceof Container ) {
				findTextComponentChildren( (Container) child, context, componentsOfInterest );
			}
		}
	}
}
