/*
 * Implements the JavaPOS 1.2 scale service on top of a native core scanner bridge. Property
 * getters check the open and hardware state, then either answer locally or query the scale. A
 * query builds an XML request naming one attribute, runs it with opcode RSM_ATTR_GET through
 * JCoreScale.jcoreScanner.ExecCommand, and reads the reply from ArgStruct.outXml. readWeight
 * either reads synchronously through ScaleWeight or hands the request to the asynchronous read
 * thread. The static helpers invokeCorescannerReadWeight and
 * parseCorescannerReadWeightOutXmlAndGetWeight must be called in that order on the same ArgStruct;
 * the parse decodes a status byte and a big-endian weight and stores the status in the shared
 * static scaleWeightStatus.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscanner.JniXmlElement;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.services.ScaleService12;

/**
 * Adds the 1.2 scale properties and readWeight, using the inherited isOpen, claimed,
 * deviceEnabled, asyncMode, scaleIndex, argStruct and weightUnit state.
 */
public class ScaleService12Impl extends ScaleServiceImpl implements ScaleService12 {

    final static  int READ_WEIGHT_SCALE_NOT_ENABLE = 0;
    final static int READ_WEIGHT_SCALE_NOT_READY = 1;
    final static int READ_WEIGHT_STABLE_WEIGHT_OVER_LIMIT = 2;
    final static int READ_WEIGHT_STABLE_WEIGHT_UNDER_ZERO = 3;
    final static int READ_WEIGHT_NON_STABLE_WEIGHT = 4;
    final static int READ_WEIGHT_STABLE_ZERO_WEIGHT = 5;
    final static int READ_WEIGHT_STABLE_NON_ZERO_WEIGHT = 6;
    final static int RSM_SCALE_READ_WEIGHT_INVALID = -1;
    final static int READ_WEIGHT_BUF_SIZE = 10;
    int[] WeightValue=new int[1];
    final static int MAXIMUM_ZERO_WEIGHT_THRESHLD_LBS = 600;
    final static int MAXIMUM_ZERO_WEIGHT_THRESHLD_KG = 300;
    final static int NON_EXTENDED_ERROR_CODE_VALUE=0;
    /**
     * Holds the status byte from the last fully decoded read-weight reply. It is static, so every
     * instance shares it. It stays -1 until a reply parses completely.
     */
    static int scaleWeightStatus = -1;
    /**
     * Set to "kg" or "lb" only as a side effect of getWeightUnit; static, so the most recent call
     * from any instance wins.
     */
    static String weightUnitInString;



    @Override
    public boolean getCapDisplay() throws JposException {

        // Element 1 of the stack trace is the current method, because element 0 is getStackTrace
        // itself; the name tags every log line of the call.
        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        Object methodParams[] = new Object[]{};
        // Across these methods '+' is logged on entry, '-' just before a return and '*' just
        // before a throw.
        JCoreLogger.Log ('+', __METHOD_NAME__, false, methodParams);

        JCoreLogger.Log (false, JCoreLogger.JCL_NOTICE, 0,
                "getCapDisplay");

        if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {

            String errorDescription = "Device not connected";
            JposException je = new JposException(JposConst.JPOS_E_NOHARDWARE, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

        if (!isOpen) {

            String errorDescription = "Service not open";
            JposException je = new JposException(JposConst.JPOS_E_CLOSED, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

        // No display capability
        methodParams = new Object[]{false};
        JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);
        return false;
    }

    @Override
    public int getMaximumWeight() throws JposException {

        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        // Just for logging purposes
        Object methodParams[] = new Object[]{};
        JCoreLogger.Log ('+', __METHOD_NAME__, false, methodParams);

        JCoreLogger.Log (false, JCoreLogger.JCL_NOTICE, 0,
                "ScannerService12Impl:: getMaximumWeight Started");

        // Unlike getCapDisplay, the open flag is checked first here, so a closed, disconnected
        // device reports JPOS_E_CLOSED.
        if (!isOpen) {

            JCoreLogger.Log (true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED,
                    "ScannerService12Impl:: getMaximumWeight Device not opened");

            String errorDescription = "Device not opened";
            JposException je = new JposException(JposConst.JPOS_E_CLOSED, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

        if (SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {

            JCoreLogger.Log (true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE,
                    "ScannerService12Impl:: getMaximumWeight Device not connected");

            String errorDescription = "Device not connected";
            JposException je = new JposException(JposConst.JPOS_E_NOHARDWARE, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

        // Max weight is queried from the scale
        methodParams = new Object[]{"getMaxWeight"};
        // The exit marker is logged before getMaxWeight runs, so a failure inside the query
        // appears after this '-' line.
        JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);
        return getMaxWeight();
    }

    /**
     * Public and without state checks of its own, so direct callers reach the device even when the
     * service is closed. The result is whatever the scale reports, or 0 for an empty reply.
     */
    public int getMaxWeight() throws JposException {
        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        Object methodParams[] = new Object[]{};
        JCoreLogger.Log ('+', __METHOD_NAME__, false, methodParams);
        /* Clear Argstrcut before using */
        argStruct.clearArgStruct();

        // The request nests the scale index and an attribute list holding SCALE_MAX_WEIGHT inside
        // the in-args and cmd-args elements. The closing elements are appended in reverse order of
        // the opening ones.
        StringBuilder inXml = new StringBuilder();

        inXml.append(JniXmlElement.ELEMENT_INARGS);
        inXml.append(JniXmlElement.ELEMENT_SCANNER_ID);
        inXml.append(scaleIndex);
        inXml.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
        inXml.append(JniXmlElement.ELEMENT_CMDARGS);
        inXml.append(JniXmlElement.ELEMENT_ARGXML);
        inXml.append(JniXmlElement.ELEMENT_ATTR_LIST);
        inXml.append( ArgStruct.SCALE_MAX_WEIGHT);
        inXml.append(JniXmlElement.ELEMENT_ATTR_LIST_E );
        inXml.append( JniXmlElement.ELEMENT_ARGXML_E);
        inXml.append( JniXmlElement.ELEMENT_CMDARGS_E);
        inXml.append( JniXmlElement.ELEMENT_INARGS_E);

        argStruct.inXml = inXml.toString();
        argStruct.opcode = ArgStruct.RSM_ATTR_GET;

        // Invoke corescanner API.
        JCoreScale.jcoreScanner.ExecCommand(argStruct);

        JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                "ScannerService12Impl:: getMaxWeight ExecCommand completed outXml = " + argStruct.outXml);

        try {
            // A null outXml throws here and lands in the catch, so it surfaces as JPOS_E_ILLEGAL
            // rather than a NullPointerException.
            if (!argStruct.outXml.isEmpty()) {
                methodParams = new Object[]{"getMaxWeightFromXml"};
                JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);
                return getMaxWeightFromXml(argStruct.outXml);
            }
        } catch (Exception e) {
            String errorDescription = "XML parsing error";
            JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }


        // Only an empty reply reaches this point, and it reports a maximum of 0.
        methodParams = new Object[]{0};
        JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);
        return 0;
    }

    /**
     * Static, so it depends only on the reply text. Any failure, including a non-integer value
     * such as "30.0", becomes JPOS_E_ILLEGAL.
     */
    public static int getMaxWeightFromXml(String oXmlOut) throws JposException {

        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        Object methodParams[] = new Object[]{oXmlOut};
        JCoreLogger.Log ('+', __METHOD_NAME__, true, methodParams);

        try {
            XmlProcessor xmlProcessor = new XmlProcessor();

            // The attribute is extracted and parsed twice, once for the log and once for the
            // result; a reply value of "3000" yields 3000.
            methodParams = new Object[]{Integer.parseInt(xmlProcessor.getAttributeValue(oXmlOut))};
            JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);
            return Integer.parseInt(xmlProcessor.getAttributeValue(oXmlOut));
        } catch (Exception e) {
            String errorDescription = "XML parsing error";
            JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

    }

    @Override
    public int getWeightUnit() throws JposException {

        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        Object methodParams[] = new Object[]{};
        JCoreLogger.Log ('+', __METHOD_NAME__, false, methodParams);

        JCoreLogger.Log (false, JCoreLogger.JCL_NOTICE, 0,
                "getWeightUnit");

        if (!isOpen) {

            String errorDescription = "Device is closed.";
            JposException je = new JposException(JposConst.JPOS_E_CLOSED, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;

        }

        if (weightUnit == ScaleWeight.WEIGHING_UNIT_KG) {

            methodParams = new Object[]{ScaleConst.SCAL_WU_KILOGRAM};
            JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);

            weightUnitInString = "kg";
            return ScaleConst.SCAL_WU_KILOGRAM;
        } else if (weightUnit == ScaleWeight.WEIGHING_UNIT_POUND) {

            methodParams = new Object[]{ScaleConst.SCAL_WU_POUND};
            JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);

            weightUnitInString = "lb";
            return ScaleConst.SCAL_WU_POUND;
        }

        String errorDescription = "Weight Units Not Set.";
        JposException je = new JposException(JposConst.JPOS_E_FAILURE, errorDescription);

        methodParams = new Object[]{je};
        JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

        throw je;
    }

    @Override
    public synchronized void readWeight(int[] weight, int timeout) throws JposException {

        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        Object methodParams[] = new Object[]{Arrays.toString(weight), timeout};
        JCoreLogger.Log ('+', __METHOD_NAME__, false, methodParams);

        JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                "readWeight started. Timeout = " + timeout);

        // The checks run in the order open, claimed, enabled, timeout, so the first unmet
        // condition decides the error code.
        if (false == isOpen) {
            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                    "readWeight Device not Opened");

            String errorDescription = "Device not Opened";
            JposException je = new JposException(JposConst.JPOS_E_CLOSED, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);
            throw je;
        }

        if (false == claimed) {
            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                    "readWeight Device not Claimed");

            String errorDescription = "Device not Claimed";
            JposException je = new JposException(JposConst.JPOS_E_NOTCLAIMED, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

        if (false == deviceEnabled) {
            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                    "readWeight Device not Enabled");

            String errorDescription = "Device not Enabled";
            JposException je = new JposException(JposConst.JPOS_E_DISABLED, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

        // JPOS_FOREVER is -1, so -1 (wait forever) and any non-negative timeout pass, and anything
        // below -1 is JPOS_E_ILLEGAL.
        if (JposConst.JPOS_FOREVER > timeout) {

            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_ILLEGAL,
                    "readWeight Invalid timeout");

            String errorDescription = "Invalid timeout";
            JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, errorDescription);

            methodParams = new Object[]{je};
            JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

            throw je;
        }

        // In async mode the read is scheduled, unless a zero timeout is configured to read synchronously
        JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                "readWeight bSyncReadWeightOnZeroTimeout =  " + bSyncReadWeightOnZeroTimeout);
        // For example, with asyncMode true and the flag set, timeout 0 reads synchronously, while
        // timeout 500 is scheduled on the read thread.
        if (!asyncMode || (timeout == 0 && bSyncReadWeightOnZeroTimeout)) {

            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                    "readWeight Async mode false");

            // The synchronous reader receives the caller's array along with zeroValid and the UPOS
            // read type.
            ScaleWeight.readWeight(scaleIndex,weight, timeout, zeroValid, ScaleWeight.UPOS_READ_WEIGHT_TYPE);

        } else {

            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                    "readWeight Async mode true");

            // The asynchronous path does not write the reading into the caller's array, so it is
            // set to 0. A null or empty array is left untouched.
            if((null != weight) && (weight.length >= 1)) {
                weight[0] = 0;
            }

            // execute asynchronous readWeight
            if(!super.readWeightAsyncModeThread.scheduleReadWeight(timeout)) {

                JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                        "readWeight An asynchronous readWeight is in progress");

                String errorDescription = "An asynchronous readWeight is in progress";
                JposException je = new JposException(JposConst.JPOS_E_BUSY, errorDescription);

                methodParams = new Object[]{je};
                JCoreLogger.Log ('*', __METHOD_NAME__, false, methodParams);

                throw je;
            }
        }

        methodParams = new Object[]{};
        JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);

        return;
    }

    /**
     * Issues a read-weight attribute get for the given scanner id into a caller-owned ArgStruct.
     * The reply stays in argStruct.outXml for parseCorescannerReadWeightOutXmlAndGetWeight.
     */
    public static void invokeCorescannerReadWeight(int scannerId, ArgStruct argStruct) {
        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        Object methodParams[] = new Object[]{scannerId, argStruct};
        JCoreLogger.Log ('+', __METHOD_NAME__, false, methodParams);

        // Clear Argstrcut before using
        argStruct.clearArgStruct();

        // Formulate inXml string
        StringBuilder inXml = new StringBuilder();
        inXml.append(JniXmlElement.ELEMENT_INARGS);
        inXml.append(JniXmlElement.ELEMENT_SCANNER_ID);
        inXml.append(scannerId);
        inXml.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
        inXml.append(JniXmlElement.ELEMENT_CMDARGS);
        inXml.append(JniXmlElement.ELEMENT_ARGXML);
        inXml.append(JniXmlElement.ELEMENT_ATTR_LIST);
        inXml.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
        inXml.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
        inXml.append(JniXmlElement.ELEMENT_ARGXML_E);
        inXml.append(JniXmlElement.ELEMENT_CMDARGS_E);
        inXml.append(JniXmlElement.ELEMENT_INARGS_E);

        argStruct.inXml = inXml.toString();
        // The read-weight request uses the same attribute-get opcode as the maximum-weight query;
        // only the attribute id in the list differs.
        argStruct.opcode = ArgStruct.RSM_ATTR_GET;

        // Invoke corescanner API.
        JCoreScale.jcoreScanner.ExecCommand(argStruct);

        methodParams = new Object[]{};
        JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);

        return;
    }
    /**
     * Returns -1 and leaves weight untouched when argStruct is null or its reply is empty.
     * Otherwise it returns the decoded status byte, with the weight in weight[0], which must hold
     * at least one element because it is logged afterwards.
     */
    public static int parseCorescannerReadWeightOutXmlAndGetWeight(ArgStruct argStruct, int[] weight, boolean zeroValid) throws Exception {
        String __METHOD_NAME__ = Thread.currentThread().getStackTrace()[1].getMethodName();

        Object methodParams[] = new Object[]{argStruct, Arrays.toString(weight), zeroValid};
        JCoreLogger.Log ('+', __METHOD_NAME__, false, methodParams);

        int attrData = -1;

        if ((null != argStruct) && (!argStruct.outXml.isEmpty())) {

            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                    "[debug] parseCorescannerReadWeightOutXmlAndGetWeight outXML = " + argStruct.outXml);
            attrData = parseGetWeightOutXml(argStruct.outXml, weight, zeroValid);

            JCoreLogger.Log (true, JCoreLogger.JCL_NOTICE, 0,
                    "[debug] parseCorescannerReadWeightOutXmlAndGetWeight returning " + attrData + " attrData = " + weight[0]);

        }

        methodParams = new Object[]{attrData};

        JCoreLogger.Log ('-', __METHOD_NAME__, false, methodParams);

        return attrData;
    }
    /**
     * Any exception is swallowed, so a malformed reply shows up only as a -1 result. zeroValid
     * plays no part in the decoding.
     */
    private static int parseGetWeightOutXml(String xmlIn, int[] weight, boolean zeroValid) {

        byte status = -1;

        try {
            // Cleared first, so a reply that fails before the sum leaves 0 rather than an earlier
            // reading.
            weight[0] = 0;
            // Skip past "value>" of the opening tag, then cut before "</value"
            xmlIn = xmlIn.substring(xmlIn.indexOf("value")+6);
            // The 2 drops the "</" that sits before the second "value", leaving only the
            // space-separated byte list.
            String valueStr = xmlIn.substring(0, xmlIn.indexOf("value")-2);
            String[] tags = valueStr.split(" ");

            // Decimal-looking tokens are prefixed so Long.decode reads them as hex, but only when
            // the first token lacks "0x", so mixed lists are not normalised.
            if(!valueStr.startsWith("0x")) {
                for(int i = 0; i < tags.length; i++) {
                    tags[i] = "0x" + tags[i];
                }
            }

            // Tokens 2 to 5 form a big-endian 32-bit weight and token 1 is ignored. For example,
            // "0x06 0x00 0x00 0x00 0x04 0xD2" gives 0x04*256 + 0xD2 = 1234. The cast applies
            // before the multiply, so 0x80 or more in token 2 wraps to a negative int.
            weight[0] = (int) Long.decode(tags[2]).longValue() * (0x01000000);  // 2^24
            weight[0] += (int) Long.decode(tags[3]).longValue() * (0x010000);   // 2^16
            weight[0] += (int) Long.decode(tags[4]).longValue() * (0x0100);     // 2^8
            // Fewer than six tokens throws an index exception, leaving weight[0] with whatever
            // part of the sum was already added.
            weight[0] += (int) Long.decode(tags[5]).longValue();

            // Byte.decode accepts only -128 to 127, so a status of 0x80 or more throws after
            // weight[0] is filled. The method then returns -1 and scaleWeightStatus keeps its old
            // value.
            status = Byte.decode(tags[0]);
            scaleWeightStatus = status;
        } catch(Exception ex) {

        }

        return status;
    }
    /**
     * Returns the status stored by the last successful decode in any instance, or -1 if none has
     * completed.
     */
    public static int getScaleWeightStatus(){
        return scaleWeightStatus;
    }



}
