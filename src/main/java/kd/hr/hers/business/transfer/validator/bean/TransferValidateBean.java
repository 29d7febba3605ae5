/*
 * Holds one bill under validation together with the person id, the employment record id and the
 * related business objects, so that validation steps can share and fill in a single object. It has
 * no logic beyond getters and setters. The ids stay 0 and the references stay null until they are
 * set.
 */
package kd.hr.hers.business.transfer.validator.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class TransferValidateBean {
	private ExtendedDataEntity billToValidate; // 要校验的单据
	private long empId; // 当前人员id
	private long depempId; // 当前任职记录id
	private String validateResult; // 校验结果
	private DynamicObject entrelInfo; // 调岗业务事件
	private DynamicObject quitHis; // 离职业务事件
	private DynamicObject otherBill; // 其他业务单
	
	public ExtendedDataEntity getBillToValidate() {
		return billToValidate;
	}
	public void setBillToValidate(ExtendedDataEntity billToValidate) {
		this.billToValidate = billToValidate;
	}
	public long getEmpId() {
		return empId;
	}
	public void setEmpId(long empId) {
		this.empId = empId;
	}
	public long getDepempId() {
		return depempId;
	}
	public void setDepempId(long depempId) {
		this.depempId = depempId;
	}
	public String getValidateResult() {
		return validateResult;
	}
	public void setValidateResult(String validateResult) {
		this.validateResult = validateResult;
	}
	public DynamicObject getEntrelInfo() {
		return entrelInfo;
	}
	public void setEntrelInfo(DynamicObject entrelInfo) {
		this.entrelInfo = entrelInfo;
	}
	public DynamicObject getQuitHis() {
		return quitHis;
	}
	/**
	 * The argument becomes the quitHis field, which is what getQuitHis returns.
	 */
	public void setQuitHis(DynamicObject entrelDimissionHis) {
		this.quitHis = entrelDimissionHis;
	}
	public DynamicObject getOtherBill() {
		return otherBill;
	}
	public void setOtherBill(DynamicObject otherBill) {
		this.otherBill = otherBill;
	}
}
