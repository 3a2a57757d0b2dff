/*
 * Runs the inbound message through the parent interpreter, then swaps the SENDER value for the
 * name of a matching external system. For the SENDER entry it loads every MAXEXTSYSTEM record
 * whose IFACETYPE is SAP47. It reads each record's SAPBSNAME control value and compares it with
 * the incoming sender. On a match the map entry is overwritten with that record's EXTSYSNAME. If
 * no record matches, the sender is left as received, and any failure during the lookup becomes an
 * MXApplicationException.
 */
package psdi.iface.sap47;

import java.util.Iterator;
import java.util.Map;

import psdi.iface.gateway.Interpreter;
import psdi.iface.mic.MicUtil;
import psdi.iface.proc.MaxIfaceControl;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SAPInterpreter extends Interpreter {

    public SAPInterpreter(Map controls) { super(controls); }

    /**
     * The returned map is the parent's map, changed in place, so callers see the replaced SENDER
     * value in the same object.
     */
    public Map interpreteMessage(byte[] inData) throws MXException {
        Map valueMap = super.interpreteMessage(inData);

        // Only the SENDER key is rewritten; every other entry passes through unchanged. Its value
        // is replaced in place, so the key set being iterated does not change.
        for (Iterator valueMapitr = valueMap.keySet().iterator(); valueMapitr.hasNext();) {
            String msgKey = (String) valueMapitr.next();
            String msgValue = (String) valueMap.get(msgKey);

            if(msgKey.equals("SENDER")) {
                try {
                    UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
                    MboSetRemote extSysSet = MXServer.getMXServer().getMboSet("MAXEXTSYSTEM", userInfo);
                    SqlFormat sqf = new SqlFormat(userInfo, "ifacetype = :1");
                    // The SAP47 type is bound as a parameter against MAXEXTSYSTEM.IFACETYPE rather
                    // than written into the where clause.
                    sqf.setObject(1, "MAXEXTSYSTEM", "IFACETYPE", "SAP47");
                    extSysSet.setWhere(sqf.format());
                    extSysSet.reset();

                    // The count is taken once, and records are visited by index with moveTo.
                    int count = extSysSet.count();
                    for (int i = 0; i < count; i++) {
                        MboRemote extSys = extSysSet.moveTo(i);

                        String extSysName = extSys.getString("EXTSYSNAME");
                        String sapbsName = MaxIfaceControl.getIfaceControl().getValueControl(extSysName, "SAPBSNAME");
        
                        // A null SENDER value throws NullPointerException here; the catch below
                        // turns it into the cannotinterprete error.
                        if(msgValue.equals(sapbsName)) {
                            valueMap.put(msgKey, extSysName);
                            if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) MicUtil.INTEGRATIONLOGGER.debug("SenderID switched from "+msgValue+" to "+extSysName+".");
                            // The first external system with an equal SAPBSNAME wins, and any
                            // later matches are not examined.
                            break;
                        }
                    }
                    extSysSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every exception in the lookup, including remote and data errors, is reported
                    // to the caller as the same iface/cannotinterprete message.
                    throw new MXApplicationException("iface", "cannotinterprete");
                }            
            }
        }
        return valueMap;
    }
}
