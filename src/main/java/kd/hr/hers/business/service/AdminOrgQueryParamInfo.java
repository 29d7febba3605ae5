/*
 * Holds the two flags read by getSubAdminOrgCountMap: whether department-type organizations are
 * counted, true by default, and whether disabled organizations are counted, false by default.
 */
package kd.hr.hers.business.service;

/**
 * 行政组织查询参数
 */

public class AdminOrgQueryParamInfo{
	
	//是否显示部门
	private boolean isShowDept=true;
	
    //是否显示停用
	private boolean isShowDisable=false;  
    
    
    /**
     * Keeps the field defaults: departments shown, disabled organizations hidden.
     */
    public AdminOrgQueryParamInfo(){
        
    }

    
    /**
     * 
     * @param isShowDept 是否显示部门
     * @param isShowDisable 是否显示停用
     */
    public AdminOrgQueryParamInfo(boolean isShowDept, boolean isShowDisable) {
        super();
        this.isShowDept = isShowDept;
        this.isShowDisable = isShowDisable;
       
    }
    
    public boolean isShowDept() {
        return isShowDept;
    }
    public void setShowDept(boolean isShowDept) {
        this.isShowDept = isShowDept;
    }
    public boolean isShowDisable() {
        return isShowDisable;
    }
    public void setShowDisable(boolean isShowDisable) {
        this.isShowDisable = isShowDisable;
    }


	
  
   
}
