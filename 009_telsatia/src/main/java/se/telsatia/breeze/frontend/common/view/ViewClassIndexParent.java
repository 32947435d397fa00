package se.telsatia.breeze.frontend.common.view;

/**
 * This ChildParent allow the showedPanel to be changed
 * easily with the setSelectedIndex method.
 */
public class ViewClassIndexParent extends ViewClassParent {
	
	/**
	 * -1 means no child is selected, so getPanel and toString fall back to this node's own values
	 * until an index is set.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Return the showed Panel from the childs.
	 */
	@Override
	public AbstractViewPanel getPanel() {
		ViewClass viewClass = getSelectedViewClass();
		if (viewClass == null) {
			return super.getPanel();
		}
		return viewClass.getPanel();
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * No bounds check here; an index that is negative or past the last child is kept as given and
	 * only treated as no selection when read.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	@Override
	public String toString() {
		ViewClass viewClass = getSelectedViewClass();
		if (viewClass == null) {
			return super.toString();
		}
		return viewClass.toString();
	}
	
	private ViewClass getSelectedViewClass() {
		// Null covers a negative index, no children and an index past the end, e.g. index 2 with
		// two children.
		if (selectedIndex < 0 ||
			viewClassList.isEmpty() ||
			selectedIndex >= viewClassList.size()) {
			return null;
		}
		return viewClassList.get(selectedIndex);
	}
	
}
