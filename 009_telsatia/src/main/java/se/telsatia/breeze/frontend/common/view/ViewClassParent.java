package se.telsatia.breeze.frontend.common.view;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.util.BasicTreeParentInterface;

/**
 * This is a ChildParent class meaning that
 * it can contain multiple ViewClasses.
 * This is just the basic implementation.
 * To change the showed chiled use the ViewClassIndexParent subclass.
 */
public class ViewClassParent extends ViewClass implements BasicTreeParentInterface {
	
	/**
	 * Children keep insertion order, which is what ViewClassIndexParent's selected index refers
	 * to.
	 */
	protected List<ViewClass> viewClassList = new ArrayList<ViewClass>();
	
	public ViewClassParent() {
	}
	
	/**
	 * Returns the same child so a caller can add and keep a reference in one expression;
	 * duplicates and null are stored as given.
	 */
	public ViewClass add(ViewClass viewClass) {
		viewClassList.add(viewClass);
		return viewClass;
	}
	
	@Override
	public List getChildren() {
		return viewClassList;
	}
}
