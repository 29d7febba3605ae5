/*
 * Checks the export header of the part-time apply bill list: the handler's nested header class
 * must build seven columns, each pairing a field key with a display name, in a fixed order.
 */
package kd.hr.hers.business.parttime.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/** The header of the part-time bill list export. */
class ParttimeApplyBillListExcelHandlerTest {
    @Test
    void exportHasTheSevenColumnsInOrder() {
        List<HRExportHeadObject> header = new ParttimeApplyBillListExcelHandler.ParttimeApplyBillListExcelHeader()
                .buildExcelHeader();
        // Joining key:name pairs with spaces checks the order and the labels in a single
        // comparison.
        assertEquals("billno:单据编号 person.name:姓名 company.name:兼职公司 adminorg.name:兼职部门 position.name:兼职岗位 "
                + "isCommit:是否可提交 unEnableReason:不可提交原因", header.stream()
                .map(h -> h.getFieldKey() + ":" + h.getDisplayName()).collect(Collectors.joining(" ")));
    }
}
