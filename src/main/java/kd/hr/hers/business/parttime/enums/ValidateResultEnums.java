/*
 * Lists the outcomes of part-time validation and turns each one into a localized message through
 * getReasonContent. The no-argument getReason returns that message as it is. The varargs overload
 * feeds it to String.format so a %s placeholder can be filled, and only the QUIT message contains
 * one.
 */
package kd.hr.hers.business.parttime.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 兼职校验结果
 */
public enum ValidateResultEnums {

	/**
	 * 通过
	 */
	PASS,

	/**
	 * 不通过
	 */
	NO_PASS,
	/**
	 * 提示确认
	 */
	WAIT_CONFIRM,

	/**
	 * 已经离职
	 */
	QUITED,

	/**
	 * 存在进行中的离职事务
	 */
	QUIT,

	/**
	 * 相同的兼职事物
	 */
	PARTTIMESAME,

	/**
	 * 相同的调动事物
	 */
	TRANSFER_SAME_AS_PARTTIME,

	/**
	 * 存在进行中的调动事物
	 */
	TRANSFERING,

	/**
	 * 存在进行中的兼职事物
	 */
	PARTTIMING;


	public String getReason() {
		String content = getReasonContent(this);
		return content;
	}

	public String getReason(String... arg) {
		String content = getReasonContent(this);
		// For QUIT, pass one argument to fill the bracketed %s. For the other messages, which have
		// no placeholder, String.format ignores any extra arguments.
		return String.format(content, (Object[]) arg);
	}

	/**
	 * PASS yields null. NO_PASS and WAIT_CONFIRM have no case, so they fall to default and keep
	 * the initial blank value rather than null. The other six constants map to localized texts,
	 * and the last two are phrased as questions asking whether to continue.
	 */
	private String getReasonContent(ValidateResultEnums e) {

		String reasonContent = "";
		switch (e) {
			case PASS:
				reasonContent = null;
				break;
			case QUITED:
				reasonContent = ResManager.loadKDString("该员工已离职，无法继续进行操作", "ValidateResultEnums_5", "hr-hers-business", new Object[0]);
				break;
			case QUIT:
				reasonContent = ResManager.loadKDString("检测到【%s】已有进行中的离职事务，不可发起兼职！", "ValidateResultEnums_0", "hr-hers-business", new Object[0]);
				break;
			case PARTTIMESAME:
				reasonContent = ResManager.loadKDString("检测到当前有相同的兼职事务，不可为同一人员重复发起相同兼职！", "ValidateResultEnums_1", "hr-hers-business", new Object[0]);
				break;
			case TRANSFER_SAME_AS_PARTTIME:
				reasonContent = ResManager.loadKDString("已存在与当前兼职岗位/兼职职位相同的调动流程，不可重复发起兼职！", "ValidateResultEnums_2", "hr-hers-business", new Object[0]);
				break;
			case TRANSFERING:
				reasonContent = ResManager.loadKDString("已有进行中的调动事务，是否继续？", "ValidateResultEnums_3", "hr-hers-business", new Object[0]);
				break;
			case PARTTIMING:
				reasonContent = ResManager.loadKDString("已有进行中的兼职事务，是否继续？", "ValidateResultEnums_4", "hr-hers-business", new Object[0]);
				break;
			default:
				break;
		}
		return reasonContent;
	}

}
