/*
 * Represents an identifier column as a layer with a colour chooser and a button that makes the
 * column primary. It is built either directly for a new column or from a stream, and in both cases
 * initLayer creates the colour box before anything uses it. Saving and loading handle the
 * superclass data first and then the colour box under the "col" prefix, so both must keep that
 * order. A DescriptionPanel attached by setPanel fills the column when the layer is created.
 */
package se.telsatia.map.data;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;

import javax.swing.JButton;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.data.settings.DataComboBoxColor;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

/**
 * Specialization of DataGroupLayer. Also uses a DataComboBoxColor.
 * 
 * @see se.telsatia.map.data.settings.DataComboBoxColor
 */
public class DescriptionLayer extends DataGroupLayer implements SettingsBoxInterface
{
    private DataComboBoxColor colorBox;
    private DescriptionPanel panel = null;

    public DescriptionLayer(Description description, int index,
            AbstractDataMatrix mat)
    {
        super(description, index, true);
        initLayer(mat);

    }

    public DescriptionLayer(RandomInputStream rin, MapProperty l)
            throws IOException
    {
        super(rin, l);
        initLayer(null);
        // The prefix is set only around the colour box and restored to empty afterwards, matching
        // SaveProperty.
        l.setPrefix("col");
        colorBox.LoadProperty(rin, l);
        l.setPrefix("");
    }

    @Override
	public byte getTreeType()
    {
        return 1;
    }

    @Override
	public void SaveProperty(RandomOutputStream rout) throws IOException
    {
        super.SaveProperty(rout);
        rout.setPrefix("col");
        colorBox.SaveProperty(rout);
        rout.setPrefix("");
    }

	public void setCellBackground(Component c, Object value, boolean isSelected)
    {
        colorBox.setCellBackground(c, value, isSelected);
    }

    @Override
	public void setCreated(AbstractWindow_GUI p, boolean sub)
    {
        super.setCreated(p, sub);
        colorBox.setCreated(p, sub);
        // Filling happens only when a panel was attached and the user object is an
        // InnerColumnString; DescriptionPanel.fillColumn itself acts only when the clipboard
        // option is selected.
        if(panel != null && getUserObject() instanceof InnerColumnString) {
            panel.fillColumn((InnerColumnString)getUserObject());
        }
    }

	public void setFixedColor(Color color)
    {
        colorBox.setFixedColor(color);
    }
    
    public void setPanel(DescriptionPanel panel) {
        this.panel = panel;
    }

    @Override
	protected void cleanUpChild()
    {
        super.cleanUpChild();
        if (colorBox != null)
        {
            colorBox.cleanUp();
        }
        colorBox = null;
    }

    private void initLayer(AbstractDataMatrix mat)
    {
        // mat is null for layers loaded from a stream.
        colorBox = new DataComboBoxColor(mat, this);

        colorBox.addItem(new ComboItem("[FIXED]",
                1));

        final JButton setAsPrimary = new JButton("Set as primary");
        // Skips columns that are already primary; otherwise the change to primary is made between
        // the begin and end update calls.
        setAsPrimary.addActionListener(e -> {
            InnerColumnString innerColumn = (InnerColumnString)getUserObject();
            if(!innerColumn.isPrimary()) {
                innerColumn.getParent().beginUpdate();
                innerColumn.setParentPrimary();
                innerColumn.endUpdate();
            }
        });
        add(setAsPrimary);

    }

}
