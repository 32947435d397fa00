package se.telsatia.mda.model;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

/**
 * Results for cross-validated models. Subclasses supply the score, loading, weight, SSX and Q2
 * matrices.
 */
public abstract class AbstractCVResults extends AbstractMDAResults
{
    /** Creating a new Model Results
     *  @param parent - the node responsible for storing the data
     *  @param dataSet - the dataset that was used to calculate the model
     *  @param opt - the number of components used to build the model */
    public AbstractCVResults(AbstractDataNode parent, DataSet dataSet, int opt)
    {
        super(parent, dataSet, opt);
    }

    /**
     * Used to load the model from a file
     * @throws IOException
     */
    public AbstractCVResults(RandomInputStream ris, MapProperty dp, String[] un) throws IOException
    {
        super(ris, dp, un);
    }


    /** @return the weights matrix */
    public abstract ModelMatrix getC();

    /**
     * Get the description of a certain component
     * @param index - the component index that we need the information from
     * @return the description of the component */
    @Override
    public String getComponentDescription(int index)
    {
        // The description is only the SSX value of this component, formatted as a percent. It
        // reads row index, column 0 of the SSX matrix, so index must be a valid component row.
        StringBuilder sb = new StringBuilder();
        sb.append(NiceDataFormat.toPercent(getSSX().getValue(index, 0)));
        return sb.toString();
    }

    /** @return the loadings matrix (k by A) */
    public abstract ModelMatrix getP();

    /** @return a information matrix with calculated q2Y_comp */
    public abstract ModelMatrix getQ2Y();

    /** @return a information matrix with calculated cumulative q2Y */
    public abstract ModelMatrix getQ2Y_CUM();

    /** @return a information matrix with calculated q2Y per variable */
    public abstract ModelMatrix getQ2Y_VAR();

    /** @return a information matrix with calculated cumulative q2Y per variable */
    public abstract ModelMatrix getQ2Y_VAR_CUM();


    /** @return information matrix with calculated SSX */
    public abstract ModelMatrix getSSX();

    /** @return information matrix with calculated SSXY */
    public abstract ModelMatrix getSSXY();

    /** @return information matrix with calculated cumulative SSXY */
    public abstract ModelMatrix getSSXY_CUM();

    /** @return the scores matrix (n by A) */
    public abstract ModelMatrix getT();

    /** @return the loadings weight matrix (k by A) */
    public abstract ModelMatrix getW();

}
