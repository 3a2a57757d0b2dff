/*
 * Runs a cron task that clears one flag column on the records of a table named by the task
 * instance. setCrontaskInstance must run before cronAction, because it sets the table name and the
 * log label. When ENABLED is true, cronAction sets the FIELD column to false on rows with
 * SAP_UPDATE false and FIELD true, limited to the listed organizations if any are given. It then
 * sets ENABLED to 0 and clears ORGANIZATIONS, so the next run does nothing until the task is
 * re-enabled. Finally, it sets SAP_UPDATE to false on every row of the table where it is true.
 */
package psdi.iface.sap47;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class SAPMasterDataCronTask extends SimpleCronTask {

	/**
	 * The parameter definitions are shared by all instances and are built once in the static
	 * block.
	 */
	private static CrontaskParamInfo[] params = null;
	private String instanceName = null;
	/**
	 * The upper-cased instance name, used directly as the table name for both queries.
	 */
	private String tableName = null;
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");

	static {
		params = new CrontaskParamInfo[3];
		params[0] = new CrontaskParamInfo();
		params[0].setName("FIELD");
		params[0].setDescription("Field to Update");
		params[1] = new CrontaskParamInfo();
		params[1].setName("ORGANIZATIONS");
		params[1].setDescription("Organizations to Update");
		params[2] = new CrontaskParamInfo();
		params[2].setName("ENABLED");
		params[2].setDescription("Update Enabled?");
		// Defaulting to "0" means a new instance does nothing until ENABLED is set.
		params[2].setDefault("0");
	}
  /**
   * The class constructor.
   */
    public SAPMasterDataCronTask() {
    }
  /**
   * Gives the opportunity to perform specific logic when the crontask is starting up.
   */
    public void start()  {
		try {
			this.integrationLogger.info("Starting SAP Cron Task "+this.instanceName);
		} catch (Exception e) {
			if (this.integrationLogger.isErrorEnabled())
				this.integrationLogger.error(e.getMessage(), e);
		}
    }   
  /**
   * The action that the cron task is executing. Logic implementation for the cron task.
   */
    public void cronAction() {
		try {
			MboRemote mbo, paramMbo;
			MboSetRemote mboSet;
			boolean stop = false;
			
			Boolean isEnabled = getParamAsBoolean("ENABLED");
			if (!isEnabled.booleanValue()) {
				return;			
			}
			// "1" and "0" are the values bound for true and false in the flag queries.
			String updateYes = Integer.toString(1);
			String updateNo = Integer.toString(0);
			int separatorPos;
		
			String updateField = getParamAsString("FIELD").toUpperCase();
			UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
			
			String orgs = getParamAsString("ORGANIZATIONS");
			String orgSQL = null;
			// An empty or "*" list means all organizations. For "A,B" the loop builds " AND (ORGID
			// = 'A' OR ORGID = 'B')", doubling any single quote inside a name. A trailing comma
			// yields a final ORGID = '' term.
			if ( (orgs != null) && (!orgs.equals("")) && (!orgs.equals("*")) ) {
				orgSQL = " AND (";
				stop = false;
				while (stop == false) {
					orgSQL = orgSQL+"ORGID = ";
					separatorPos = orgs.indexOf(",");
					if (separatorPos == -1) {
						orgSQL = orgSQL + "'"+orgs.replace("'", "''")+"'";
						stop = true;
					} else {
						orgSQL = orgSQL + "'"+orgs.substring(0, separatorPos).replace("'", "''")+"'";
						orgs = orgs.substring(separatorPos+1);
					}
					if (stop == false)
						orgSQL = orgSQL + " OR ";
				}
				orgSQL = orgSQL + ")";
			} else
				orgSQL = "";
			
			if (this.integrationLogger.isDebugEnabled()) {
				String orgOutput = null;
				if (orgSQL.equals("")) {
					orgOutput = "all Organizations";
				} else {
					// Dropping the first five characters removes the leading " AND ", leaving only
					// the parenthesised condition for the log.
					orgOutput = orgSQL.substring(5);
				}
				this.integrationLogger.debug("Run SAP Cron Task "+this.instanceName+" for "+orgOutput+".");
			}
			
			// The FIELD name is written into the clause as a column name, while both compared
			// values are bound through setObject.
			SqlFormat sqf = new SqlFormat(userInfo,"sap_update = :1 and "+updateField+" = :2");
			sqf.setObject(1, this.tableName, "SAP_UPDATE", updateNo);
			sqf.setObject(2, this.tableName, updateField, updateYes);
			mboSet = MXServer.getMXServer().getMboSet(this.tableName, userInfo);
			mboSet.setWhere(sqf.format()+orgSQL);
			mboSet.reset();
			int count = mboSet.count();
			
			// A failure on one record is logged, and the loop moves on to the remaining records
			// before the set is saved.
			for (int i=0; i<count; i++) {
				mbo = mboSet.moveTo(i);
				try {
					mbo.setValue(updateField, false, 11L );
				} catch (MXException mxe) {
					if (this.integrationLogger.isErrorEnabled())
						this.integrationLogger.error(mxe.getMessage(), mxe);								
				}
			}
			mboSet.save();
			mboSet.close();
			
			// The task switches itself off after one pass and forgets the organization filter;
			// each parameter change is saved at once.
			paramMbo = this.getParameter("ENABLED");
			paramMbo.setValue("VALUE", updateNo, 11L );
			paramMbo.getThisMboSet().save();
			
			paramMbo = this.getParameter("ORGANIZATIONS");
			paramMbo.setValueNull("VALUE", 11L );
			paramMbo.getThisMboSet().save();
		
			// This second pass has no organization filter, so it resets SAP_UPDATE on every
			// flagged row of the table.
			sqf = new SqlFormat(userInfo,"sap_update = :1");
			sqf.setObject(1, this.tableName, "SAP_UPDATE", updateYes);
			mboSet = MXServer.getMXServer().getMboSet(this.tableName, userInfo);
			mboSet.setWhere(sqf.format());
			mboSet.reset();
			int resetCount = mboSet.count();
			
			for (int i=0; i<resetCount; i++) {
				mbo = mboSet.moveTo(i);
				try {
					mbo.setValue("SAP_UPDATE", false, 11L);
				} catch (MXException mxe) {
					if (this.integrationLogger.isErrorEnabled())
						this.integrationLogger.error(mxe.getMessage(), mxe);								
				}
			}
			mboSet.save();
			mboSet.close();
			
			if (this.integrationLogger.isInfoEnabled()) {
				String recName = " records";
				// The reported number is the row count of the first query, not the number of
				// successful updates.
				if (count == 1)
					recName = " record";
				this.integrationLogger.info("SAP Cron Task "+this.instanceName+" disabled "+count+recName+" in "+this.tableName+".");
			}

		} catch (Exception e) {
			integrationLogger.error(e.getMessage(), e);
		} 
    }      

    public void setCrontaskInstance(CrontaskInstanceRemote inst){
		try {
			super.setCrontaskInstance(inst);
			// For an instance named "companies" the table is COMPANIES, and the log label becomes
			// crontaskname.companies.
			this.tableName = inst.getString("instancename").toUpperCase();
			this.instanceName = inst.getString("crontaskname")+"."+inst.getString("instancename");			
		} catch (Exception e) {
			integrationLogger.error(e.getMessage(), e);
		} 
    }


/**
   * Returns the parameters of this crontask.
   *
   * @exception  MXException
   */
    public CrontaskParamInfo[] getParameters() throws MXException, RemoteException {
        // All instances get the same static array.
        return(params);
    }
}
