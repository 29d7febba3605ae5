/*
 * Wraps HR permission checks for the user of the current request. hasPermission checks a page and
 * permission pair under a fixed app id. The hasOrgPermission overloads test whether the record's
 * org field id is among the HR orgs permitted for the record's entity type, defaulting the field
 * key to "org" and the app id to the fixed one. hasAdminOrgPermission instead checks the record's
 * admin org against a list returned by a remote hbss service call.
 */
package kd.hr.hers.business.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;

public class HersPermissionServiceHelper {
	
	private  static final String DEFAULT_ORGFIELD="org";
	public  static final String PERMID_VIEW="47150e89000000ac";
	
	public static boolean hasPermission(String pageNumber,String permissionId) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		return HRPermissionServiceHelper.hasPerm(userId, "1830FD9OF/PY", pageNumber, permissionId);
	}
	
	public static boolean hasOrgPermission(DynamicObject dyObj,String orgFieldKey) {
		return hasOrgPermission(dyObj,"1830FD9OF/PY",orgFieldKey);
	}
	public static boolean hasOrgPermission(DynamicObject dyObj,String appId,String orgFieldKey) {
		
		List<Long> orgs = HRPermissionServiceHelper.getPermHROrgs(appId, dyObj.getDynamicObjectType().getName());
		// The key gets ".id" appended, so "org" reads "org.id"; the check is plain list membership
		// of that long value.
		return orgs.contains(dyObj.getLong(orgFieldKey+".id"));
	}
	
	public static boolean hasOrgPermission(DynamicObject dyObj) {
		
		String orgFieldName=DEFAULT_ORGFIELD;
		return hasOrgPermission(dyObj,orgFieldName);
	}

	
	public static boolean hasAdminOrgPermission(DynamicObject dyObj,String adminOrgFieldKey) {

		List<Long> orgs = (List<Long>)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles",
                new Object[] { Long.valueOf(RequestContext.get().getUserId()) });
		//兼容没有行政组织字段的数据
		long adminorgId = dyObj.getLong(adminOrgFieldKey + ".id");
		// A record whose admin org field is empty reads as 0 and is allowed; otherwise its id must
		// appear in the list from the remote service.
		if(0l == adminorgId){
			return true;
		}
		return orgs.contains(adminorgId);
	}

    
}
