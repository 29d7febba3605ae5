/*
 * Maps each kind of blocking transaction to a localized message and fills in its placeholders.
 * getDesc loads the text by resource key and then formats it once with the given parameters.
 */
package kd.hr.hers.business.retire.validator.enums;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public enum ValidateResultEnums {

    QUITING,
    TRANSFERRING,
    REGULAR,
    PARTTIMEING,
    ENDPARTTIME,
    RETIRE;

    public String getDesc(String... params) {
        // Stays empty only when no case matches, and an empty pattern formats to an empty string.
        String desc = "";
        switch (this) {
            // QUITING is formatted once, at the return. A name that itself contains
            // braces or quotes goes through MessageFormat only as an argument.
            case QUITING: desc = ResManager.loadKDString("检测到{0}已有进行中的离职事务，请先处理后，再发起退休申请","RetireValidateResultEnums_0", "hr-hers-business", new Object[0]); break;
            case TRANSFERRING: desc = ResManager.loadKDString("检测到{0}已有进行中的调动事务，请先处理后，再发起退休申请","RetireValidateResultEnums_1", "hr-hers-business", new Object[0]); break;
            case REGULAR: desc = ResManager.loadKDString("检测到{0}已有进行中的转正事务，请先处理后，再发起退休申请","RetireValidateResultEnums_2", "hr-hers-business", new Object[0]); break;
            case PARTTIMEING: desc = ResManager.loadKDString("检测到{0}已有进行中的兼职事务，请先处理后，再发起退休申请","RetireValidateResultEnums_3", "hr-hers-business", new Object[0]); break;
            case ENDPARTTIME: desc = ResManager.loadKDString("检测到{0}已有待生效的兼职终止事务，兼职终止日期{1}，请先处理后，再发起退休申请","RetireValidateResultEnums_4", "hr-hers-business", new Object[0]); break;
            case RETIRE: desc = ResManager.loadKDString("检测到{0}已存在退休事务，单据编号为{1}，不可重复发起","RetireValidateResultEnums_5", "hr-hers-business", new Object[0]); break;
            default: break;
        }
        // Parameters fill placeholders by position: ENDPARTTIME given a name and a date string
        // fills {0} and {1}, while a placeholder with no matching argument is left in the text as
        // written.
        return MessageFormat.format(desc, (Object[]) params);
    }

}
