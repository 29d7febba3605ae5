/*
 * Tests the regularization consultation and evaluation helpers, RegAskServiceHelper and
 * RegExamServiceHelper, plus RegMessageServiceHelper. setUp saves an evaluation template with two
 * items. send sends one request per employee and asker, recording which detail each message
 * belongs to. The tests then create results and details from those ids and check message text, the
 * newest-detail flags and the scores worked out from the details.
 */
package kd.hr.hers.business.reg;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

/** Consultation and evaluation requests, their messages, results, details and scores. */
class RegAskExamServiceHelperTest {
    /**
     * E1 and E2 are employees whose persons are P1 and P2; LEAD and PEER are other askers, and P1
     * also asks himself.
     */
    private static final long E1 = 701L, E2 = 702L, P1 = 711L, P2 = 712L, LEAD = 721L, PEER = 722L;
    /**
     * Id of the template saved in setUp, reused by every evaluation call.
     */
    private long template;

    @BeforeEach
    void setUp() {
        Rows.reset();
        // The template has two entries of type "work": attitude and skill, in that order.
        DynamicObject model = new HRBaseServiceHelper("hers_regtestmodel").generateEmptyDynamicObject();
        for (String item : new String[] {"attitude", "skill"}) {
            DynamicObject row = model.getDynamicObjectCollection("entryentity").addNew();
            row.set("regexamtype", "work");
            row.set("regexamitem", item);
        }
        new HRBaseServiceHelper("hers_regtestmodel").saveOne(model);
        template = model.getLong("id");
    }

    /** Sends one request per (employee, asker) as the plugin does and gives employee -> message ids. */
    private static Map<Long, List<Long>> send(boolean exam, Map<Long, Long> detailMap, Map<Long, List<Long>> askers) {
        Map<Long, List<Long>> messages = new HashMap<>();
        askers.forEach((employee, persons) -> messages.put(employee, persons.stream().map(asker -> {
            // Only E1 and E2 are used, so every employee other than E1 maps to P2.
            long person = employee == E1 ? P1 : P2;
            Map<String, Long> sent = exam ? RegExamServiceHelper.sendExamMessageToUser(employee, "N", person, asker)
                    : RegAskServiceHelper.sendAskMessageToUser(employee, "N", person, asker);
            // Each sent map holds the new message id and detail id; detailMap links them so
            // details can later be created under the ids the messages already point at.
            detailMap.put(sent.get("messageId"), sent.get("detailId"));
            return sent.get("messageId");
        }).collect(Collectors.toList())));
        return messages;
    }

    @Test
    void consultationKeepsOneResultPerEmployeeAndOnlyTheNewestDetails() {
        Map<Long, Long> detailMap = new HashMap<>();
        Map<Long, List<Long>> askers = Map.of(E1, List.of(LEAD, P1), E2, List.of(LEAD));
        Map<Long, List<Long>> messages = send(false, detailMap, askers);
        DynamicObject message = Rows.get("bos_message", messages.get(E1).get(0));
        // The first message for E1 goes to LEAD alone.
        assertEquals(String.valueOf(LEAD), message.getString("userids"));
        // The message url ends with the employee and the detail id that was reserved for this
        // message.
        assertTrue(message.getString("contenturl").endsWith("&employee=" + E1 + "&detailId="
                + detailMap.get(messages.get(E1).get(0))));
        // When the asker is the employee's own person (P1), the message asks for a
        // self-evaluation.
        assertEquals("请进行自我评价！", Rows.get("bos_message", messages.get(E1).get(1)).getString("content"));

        // Creates one result per employee; the roles map below gives every message role "A".
        Map<Long, Long> results = RegAskServiceHelper.updateAskResultBatch(List.of(E1, E2), List.of(P1, P2), null);
        Map<Long, String> roles = new HashMap<>();
        messages.values().forEach(ids -> ids.forEach(id -> roles.put(id, "A")));
        RegAskServiceHelper.newAskDetailsBatch(List.of(E1, E2), List.of(P1, P2),
                List.of(results.get(E1), results.get(E2)), askers, messages, detailMap, roles);
        DynamicObject detail = Rows.get("hers_regaskdetails", detailMap.get(messages.get(E2).get(0)));
        assertEquals(results.get(E2), detail.getLong("result"));
        // The detail keeps the result id and the asker it was sent to.
        assertEquals(LEAD, detail.getLong("askperson"));

        // Updating E1 again reuses the same result row and only sets its answer.
        long again = RegAskServiceHelper.updateAskResult(E1, P1, "pass");
        assertEquals(results.get(E1), again);
        assertEquals("pass", Rows.get("hers_regaskresult", again).getString("askresult"));
        Map<Long, Long> newDetails = new HashMap<>();
        List<Long> newMessages = send(false, newDetails, Map.of(E1, List.of(LEAD))).get(E1);
        RegAskServiceHelper.newAskDetails(E1, P1, List.of(LEAD), again, newMessages, newDetails, Map.of(LEAD, "A"));
        // E1's details in store order are old LEAD, old P1 and new LEAD. Only the older LEAD
        // detail loses isnewest, so a newer request marks older ones of the same asker only.
        assertEquals("false,true,true", rows("hers_regaskdetails", "bemployee", E1).stream()
                .map(dy -> String.valueOf(dy.getBoolean("isnewest"))).collect(Collectors.joining(",")));
        // Results stay at one per employee, two in all.
        assertEquals(2, rows("hers_regaskresult").size());
    }

    @Test
    void evaluationDetailsCarryTheTemplateItemsAndScoreByCalculateType() {
        Map<Long, Long> detailMap = new HashMap<>();
        Map<Long, List<Long>> persons = Map.of(E1, List.of(LEAD, PEER, P1));
        List<Long> messages = send(true, detailMap, persons).get(E1);
        // The fifth argument is the calculate type, "A" here.
        long result = RegExamServiceHelper.updateExamResult(E1, P1, template, null, "A", null);
        // Roles are LEAD "A", PEER "B" and P1 "C", and each detail copies both template items.
        RegExamServiceHelper.newExamDetails(E1, P1, template, persons.get(E1), result, messages, detailMap,
                Map.of(LEAD, "A", PEER, "B", P1, "C"));
        // LEAD, PEER and P1 score 80, 91 and 60 in message order.
        int[] scores = {80, 91, 60};
        for (int i = 0; i < 3; i++) {
            DynamicObject detail = Rows.get("hers_regexamdetails", detailMap.get(messages.get(i)));
            assertEquals("attitude,skill", detail.getDynamicObjectCollection("entryentity").stream()
                    .map(dy -> dy.getString("examitem")).collect(Collectors.joining(",")));
            detail.set("score", scores[i]);
            RegExamServiceHelper.detailsServiceHelper.saveOne(detail);
        }
        // With type "A" the score is LEAD's 80 alone.
        assertEquals(new BigDecimal("80.00"), RegExamServiceHelper.getScore(result));
        RegExamServiceHelper.updateExamResult(E1, P1, template, "ok", "B", null);
        // With type "B" the score is (80 + 91 + 60) / 3 = 77.00.
        assertEquals(new BigDecimal("77.00"), RegExamServiceHelper.getScore(result));
        RegExamServiceHelper.updateExamResult(E1, P1, template, "ok", "C", null);
        // With type "C" the score is (80 + 91) / 2 = 85.50, leaving out P1's self score.
        assertEquals(new BigDecimal("85.50"), RegExamServiceHelper.getScore(result));

        Map<Long, Long> batchDetails = new HashMap<>();
        Map<Long, List<Long>> batchPersons = Map.of(E1, List.of(LEAD), E2, List.of(LEAD));
        // New requests from LEAD go to E1 and E2, giving E1 a newer, unscored LEAD detail.
        Map<Long, List<Long>> batchMessages = send(true, batchDetails, batchPersons);
        Map<Long, Long> results = RegExamServiceHelper.updateExamResultBatch(List.of(E1, E2), List.of(P1, P2), template, null, "B");
        // The batch reuses E1's existing result.
        assertEquals(result, results.get(E1));
        RegExamServiceHelper.newExamDetailsBatch(List.of(E1, E2), List.of(P1, P2), template,
                List.of(results.get(E1), results.get(E2)), batchPersons, batchMessages, batchDetails, new HashMap<>());
        DynamicObject e2Detail = Rows.get("hers_regexamdetails", batchDetails.get(batchMessages.get(E2).get(0)));
        assertEquals(2, e2Detail.getDynamicObjectCollection("entryentity").size());
        // Under type "B", 50.33 fits an average over the newest details only: PEER 91, P1 60 and
        // the new LEAD detail counted as 0 give 151 / 3, rounded to two places.
        assertEquals(new BigDecimal("50.33"), RegExamServiceHelper.getScore(result));
    }

    @Test
    void messageCarriesTheSenderAndTheMobileUrl() {
        // The message is sent to LEAD with tag "tag".
        long id = RegMessageServiceHelper.sendMessage("t", "c", "http://x/?formId=f", LEAD, "tag");
        DynamicObject message = Rows.get("bos_message", id);
        // The sender recorded on the message is "1".
        assertEquals("1", message.getString("senderid"));
        // The mobile url keeps the path of the given url but replaces its form with the
        // hr_appdisable form.
        assertTrue(message.getString("mobcontenturl").endsWith("/?mb_formId=hr_appdisable"));
    }
}
