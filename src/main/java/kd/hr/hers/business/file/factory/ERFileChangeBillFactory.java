/*
 * Static factory methods that build a new ERFileChangeBillHelper or ERFileTransactionHelper on
 * each call; nothing is cached or shared between callers.
 */
package kd.hr.hers.business.file.factory;

import kd.hr.hers.business.file.helper.ERFileChangeBillHelper;
import kd.hr.hers.business.file.helper.ERFileTransactionHelper;

public abstract class ERFileChangeBillFactory {
    public  static ERFileChangeBillHelper getERFileChangeBillHelper(){
        return new ERFileChangeBillHelper();
    }
    public  static ERFileTransactionHelper getERFileTransactionHelper(){
        return new ERFileTransactionHelper();
    }
}
