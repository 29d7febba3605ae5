package kd.hr.hers.business.file.dataservice.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hers.testutil.Rows;

class QueryComplanDataTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @Test
    void savedPlanIsReadBackUnderItsId() {
        Map<String, Object> plan = new HashMap<>();
        plan.put("number", "CP01");
        plan.put("description", "first");
        Long id = QueryComplanData.saveComplanData(null, plan);
        plan.put("description", "second");
        QueryComplanData.saveComplanData(String.valueOf(id), plan);
        assertEquals("second", QueryComplanData.queryComplanData(id).getString("description"));
        assertEquals("A", QueryComplanData.queryComplanData(id).getString("status"));
    }
}
