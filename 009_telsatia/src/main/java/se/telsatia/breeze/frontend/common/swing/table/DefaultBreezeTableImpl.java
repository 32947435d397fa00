package se.telsatia.breeze.frontend.common.swing.table;

/**
 * Default implementation class used by tables. A custom implementation should
 * extend this one so no unimplemented methods are encounted
 * 
 *
 */
public abstract class DefaultBreezeTableImpl<T> implements BreezeTablePanelInterface<T> {

	/**
	 * Every method here is a no-op or returns a neutral value, so a subclass overrides only the
	 * hooks it needs.
	 */
	@Override
	public void setChanged(boolean changed) {
	}

	@Override
	public int[] getColumnWidth() {
		// Null means no column widths are given.
		return null;
	}

	@Override
	public Object createVOFromFields(Object vo, boolean isChange) {
		return null;
	}

	@Override
	public boolean checkInputValues() {
		// Returning true lets input pass unless a subclass adds its own checks.
		return true;
	}

	@Override
	public void valueChanged() {
	}

	@Override
	public void selectFirstField() {
	}
	
	@Override
	public void clearInputfields() {	
	}
	
	@Override
	public void putVOIntoFields(Object vo) {
	}

	@Override
	public void tableUpdated(BreezeTable breezeTable) {

	}

}
