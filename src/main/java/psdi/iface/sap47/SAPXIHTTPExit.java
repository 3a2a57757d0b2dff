/*
 * Builds the URL properties used when a message is sent over HTTP to the destination external
 * system. The service and namespace come from that system's SAPMAXBSNAME and SAPNAMESPACEURI
 * control values. The interface name is passed through unchanged. The qos entry is EOIO together
 * with a queueid when the SAPQOS cross-reference for the interface gives a non-empty value, and EO
 * otherwise.
 */
package psdi.iface.sap47;

import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.iface.proc.MaxIfaceControl;
import psdi.iface.router.DefaultHTTPExit;
import psdi.util.MXException;

public class SAPXIHTTPExit extends DefaultHTTPExit {

	public Map getURLProperties(Map map, byte[] data, Map msg) {
		// Both lookups read from the incoming properties map: INTERFACE gives the interface name
		// and destination gives the external system.
		String interfaceName = (String) map.get("INTERFACE");
		String extSystem = (String) map.get("destination");
		
	  try {
		MaxIfaceControl ctrl = MaxIfaceControl.getIfaceControl();
		
		Map urlmap = new HashMap();
		urlmap.put("service", ctrl.getValueControl(extSystem, "SAPMAXBSNAME"));
		urlmap.put("namespace", ctrl.getValueControl(extSystem, "SAPNAMESPACEURI"));
		urlmap.put("interface", interfaceName);
		
		if (ctrl.doesXREFExist(extSystem, "SAPQOS", null, null, interfaceName, true)) {
		  // Only the first value of the cross-reference list is used as the queue id.
		  String queueid = (String) ctrl.getXREFControl(extSystem, "SAPQOS", interfaceName, true).get(0);
		  // A cross-reference that exists but has a null or empty value falls back to EO without a
		  // queueid.
		  if ((queueid == null) || (queueid.equals(""))) {
              urlmap.put("qos", "EO");		  	
		  } else { // queue id found
		  	 urlmap.put("qos", "EOIO");		  	
		     urlmap.put("queueid", queueid);		  	
		  }
		} else {
	        urlmap.put("qos", "EO");
		}
		return urlmap;
	  } catch (MXException mxe) {
	  	MicUtil.INTEGRATIONLOGGER.error(mxe);
	    // On a control lookup failure the error is logged and null is returned instead of a
	    // partial map.
	    return null;
	  }
	}
}
