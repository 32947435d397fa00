/*
 * Describes the category transform to the transform framework. It applies to both observations and
 * variables, has wizard pages, and is of the global-add type. Either createWizard overload creates
 * a CategorySettingsPanel. createTransform and setCreateFrom then rely on that panel. cleanUpChild
 * releases the panel, so after cleanup a new wizard is needed before another transform.
 */
package se.telsatia.map.datasetcontainer.transform.category;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransformInfo;

public class CategoryInfo extends AbstractTransformInfo
{
	/**
	 * Null until a createWizard overload runs, and null again after cleanUpChild. createTransform
	 * and setCreateFrom dereference it without checking.
	 */
	private CategorySettingsPanel categorySettingsPanel = null;
	/**
	 * When false, createTransform returns a Category with no settings panel attached.
	 */
	private boolean use = true;

	@Override
	public boolean appliesToObservations()
	{
		return true;
	}

	@Override
	public boolean appliesToVariables()
	{
		return true;
	}

	@Override
	public String getPath()
	{
		return null;
	}

	@Override
	public boolean hasPages()
	{
		return true;
	}

	@Override
	public AbstractTransform createTransform(AbstractDataMatrix parent, boolean transpose, AbstractDataInfo dataInfo)
	{
		// The category name comes from the panel's getName result.
		Category category = new Category(dataInfo, categorySettingsPanel.getName(), transpose);
		category.getInnerColumn(dataInfo.getTransformationNode());
		if(use)
			category.setSettingsPanel(categorySettingsPanel, parent);
		return category;
	}

	@Override
	public Vector<JComponent> createWizard()
	{
		Vector<JComponent> panels = super.createWizard();
		categorySettingsPanel = new CategorySettingsPanel();
		panels.add(categorySettingsPanel);
		return panels;
	}

	/**
	 * Unlike the override, this builds a panel seeded with the data set and both data infos.
	 */
	public Vector<JComponent> createWizard(DataSet ds, AbstractDataInfo cols, AbstractDataInfo rows)
	{
		Vector<JComponent> panels = super.createWizard();
		categorySettingsPanel = new CategorySettingsPanel(ds, cols, rows);
		panels.add(categorySettingsPanel);
		return panels;
	}

	@Override
	public String getWizardInfo()
	{
		return "Categories can be used to categorize your data.";
	}

	@Override
	public String toString()
	{
		return "Category";
	}

	@Override
	public AbstractTransform.Type getType()
	{
		return AbstractTransform.Type.globalAdd;
	}

	public void setCreateFrom(int level, Double[] d)
	{
		// Forwards to the panel, so a wizard must already exist.
		categorySettingsPanel.setCreateFrom(level, d);
	}

	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();
		// The null check lets cleanup run before any wizard exists, or twice in a row.
		if (categorySettingsPanel != null)
		{
			categorySettingsPanel.cleanUp();
			categorySettingsPanel = null;
		}
	}

	public void setUsesettingspanel(boolean b)
	{
		use = b;
	}
}
