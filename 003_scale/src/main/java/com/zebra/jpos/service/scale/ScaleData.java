/*
 * Holds the identifying data of one scale: the id and port as public fields, and the type, model
 * and serial number through accessors.
 */
package com.zebra.jpos.service.scale;

/**
 * <h1>ScaleData class</h1>
 * This class is used to hold scale id, scale type, scale port, scale model and scale serial number.
 */
public class ScaleData {
    public int scaleId;
    public String port;
    private String scaleType;
    private String scaleModel;
    private String scaleSerial;

    /**
     * Stores all five values as given, with no checks.
     */
    public ScaleData(int scaleId, String type, String port, String model, String serial)
    {
        this.scaleId = scaleId;
        this.scaleType = type;
        this.port = port;
        this.scaleModel = model;
        this.scaleSerial = serial;
    }

    /**
     * Leaves model and serial null until their setters are called.
     */
    public ScaleData(int scaleId, String type, String port)
    {
        this.scaleId = scaleId;
        this.scaleType = type;
        this.port = port;
    }
    
    public String getScaleType(){
        return this.scaleType;
    }
    public void setScaleType(String type)
    {
        this.scaleType = type;
    }

    public String getScaleModel()
    {
        return this.scaleModel;
    }
    public void setScaleModel(String model)
    {
        this.scaleModel = model;
    }
    public String getScaleSerial()
    {
        return this.scaleSerial;
    }
    public void setScaleSerial(String serial)
    {
        this.scaleSerial = serial;
    }

}
