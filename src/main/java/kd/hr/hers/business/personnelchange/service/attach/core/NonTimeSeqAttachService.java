/*
 * Concrete subclass of AbstractNonTimeSeqAttachService whose constructor only forwards the history
 * entity name and entity name.
 */
package kd.hr.hers.business.personnelchange.service.attach.core;

public class NonTimeSeqAttachService extends AbstractNonTimeSeqAttachService {
	public NonTimeSeqAttachService(String hisEntityName, String entityName) {
		super(hisEntityName, entityName);
	}

}
