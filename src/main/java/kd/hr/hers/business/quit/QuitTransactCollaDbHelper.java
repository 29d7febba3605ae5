/*
 * Reads quit-transaction and co-handler data from the HERS database route through HRDBUtil using
 * parameterized SQL, and turns each result set into maps keyed by the lower-case column aliases. A
 * single instance, reached through getInstance, offers three SELECT-only queries. One returns the
 * co-handler rows of one transaction. One returns summaries for a batch of transaction ids. One
 * returns co-handler bill summaries for a batch of co-handler ids. Localized joins take the
 * current request's locale string as parameters, and these are added before the ids so the values
 * line up with the placeholders in textual order.
 */
package kd.hr.hers.business.quit;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.ResultSetHandler;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.common.constans.HERSChartDataConstans;

public class QuitTransactCollaDbHelper {
	/**
	 * The private constructor leaves the holder's instance as the only one.
	 */
	private QuitTransactCollaDbHelper() {

	}
	/**
	 * The holder class is initialized by the JVM on the first call, so the instance is created
	 * once and lazily, under class-initialization locking.
	 */
	public static final QuitTransactCollaDbHelper getInstance() {
		
		return load.QUIT_TRANSACT_COLLA_DB;
	}
	private static class load{
		private static final QuitTransactCollaDbHelper QUIT_TRANSACT_COLLA_DB = new QuitTransactCollaDbHelper();
	}
	
	/**
	 *查询协办人信息
	 * @param transactId 离职事务单id
	 */
	public List<Map<String, Object>> queryQuitCollaByQuitTransactId(Long transactId) {
		// This empty list is replaced by whatever the query handler returns.
		List<Map<String, Object>> datas = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT TRANSACT.FID transactid, COLLA.FID collaid,COLLA.FSTARTDATE startdate, COLLA.FCOLLACOMMENT collacomment, COLLA.FCOLLASTATUS collastatus, COLLA.FLINKTRANSACTORID personid");
		sql.append(" , COLLA.FDURATION duration, TRANSACT.FCREATETIME createtime, COLLA_L.FCOLLALINKNAME collaname, TRANSACT.FAPPLYDATE applydate");
		sql.append(" FROM T_HERS_QUITTRANSACTBILL TRANSACT");
		// A LEFT JOIN lets a transaction with no co-handler rows still produce one row with a null
		// collaid, and the handler below drops that row.
		sql.append(" LEFT JOIN T_HERS_QUITCOLLA COLLA ON COLLA.FQUITTRANSACTENTRYID = TRANSACT.FID");
		// The locale test sits in the ON clause, so a missing translation leaves collaname null
		// instead of removing the row.
		sql.append(" LEFT JOIN T_HERS_QUITCOLLA_L COLLA_L ON COLLA_L.FID = COLLA.FID AND COLLA_L.FLOCALEID = ?");
		sql.append(" WHERE TRANSACT.FID = ?");	
		// FCOLLASTATUS is sorted by its stored value, and the handler keeps this order in the
		// list.
		sql.append(" ORDER BY COLLA.FCOLLASTATUS ASC");
		List<Object> paramList = new ArrayList<>();
		String locale = String.valueOf(RequestContext.get().getLang().getLocale());
		// The locale goes first because its placeholder in the JOIN precedes the WHERE
		// placeholder.
		paramList.add(locale);
		paramList.add(transactId);	
		Object[] params = paramList.stream().toArray(Object[]::new);		
		datas = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> datas = new ArrayList<>();
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>();
					String collaId = rs.getString("collaid");
					// A null collaid marks the unmatched LEFT JOIN row for a transaction with no
					// co-handlers.
					if (null == collaId || HRStringUtils.isEmpty(collaId)) {
						continue;
					}
					// getLong yields 0 for SQL NULL, so a missing transactor leaves personid as 0
					// rather than null.
					data.put("transactid", rs.getLong("transactid"));
					data.put("collaid", rs.getLong("collaid"));
					data.put("collastatus", rs.getString("collastatus"));
					data.put("collacomment", rs.getString("collacomment"));
					data.put("duration", rs.getString("duration"));
					data.put("createtime", rs.getDate("createtime"));
					data.put("collaname", rs.getString("collaname"));
					// applydate is read as a string here, while the other dates are read with
					// getDate.
					data.put("applydate", rs.getString("applydate"));
					data.put("personid", rs.getLong("personid"));
					data.put("startdate", rs.getDate("startdate"));
					datas.add(data);
				}
				return datas;
			}
		});
		return datas;
	}

	/**
	 *批量查询离职事务单信息
	 * @param transactIds 离职事务单id
	 */
	public Map<Long, Map<String, Object>> queryQuitTransactListDataByQuitTransactId(List<Long> transactIds) {
		Map<Long, Map<String, Object>> datas = new HashMap<>();
		// Returning early keeps the SQL's first placeholder from going out without a bound value.
		if (transactIds.isEmpty()) {
			return datas;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT TRANSACT.FID transactid, PERSON.FHEADSCULPTURE personportrait");
		sql.append(" , APPLY.FAPPLYDATE quitapplydate, TRANSACT_A.FPERSONID personid,TRANSACT_A.FQUITSTATUS status,TRANSACT_A.Fduration duration");
		sql.append(" FROM T_HERS_QUITTRANSACTBILL TRANSACT");
		sql.append(" LEFT JOIN T_HERS_QUITTRANSACTBILL_A TRANSACT_A ON TRANSACT_A.FID = TRANSACT.FID");
		sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PERNONTSPROP ON PERNONTSPROP.FID = TRANSACT_A.FPERSONID");
		sql.append(" LEFT JOIN T_HERS_QUITAPPLYBILL APPLY ON APPLY.FID = TRANSACT.FAPPLYID");
		sql.append(" LEFT JOIN T_HRPI_PERSON PERSON ON PERSON.FID = TRANSACT_A.FPERSONID");
		sql.append(" WHERE TRANSACT.FID IN (?");
		
		// The first "?" is already written, so the loop adds size-1 more: three ids give "IN (?,
		// ?, ?)".
		int size = transactIds.size();
		for (int i = 1; i < size; i++) {
			sql.append(", ?");
		}
		
		sql.append(")");
		List<Object> paramList = new ArrayList<>();
		if (!transactIds.isEmpty()) {
			for (Long transactId : transactIds) {
				paramList.add(transactId);
			}			
		}
		Object[] params = paramList.stream().toArray(Object[]::new);		
		datas = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
			@Override
			public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
				Map<Long, Map<String, Object>> datas = new HashMap<>(rs.getRow());
				while (rs.next()) {
					Map<String, Object> data = new HashMap<>();
					data.put("transactid", rs.getLong("transactid"));
					data.put("personid", rs.getString("personid"));
					data.put("quitapplydate", rs.getDate("quitapplydate"));
					data.put("transactstatus", rs.getString("status"));
					//离职状态为"2"时，离职工作日为空
					if ("2".equals(rs.getString("status"))) {
						data.put("transday", null);
					}else {
                        data.put("transday", rs.getInt("duration"));
                    }
					String portrait = rs.getString("personportrait");
					// A missing or empty portrait path is replaced by the default 82x82 person
					// image.
					if (!HRStringUtils.isEmpty(portrait)) {
						data.put("personportrait", portrait);
					}else {
						//默认人像图标
						data.put("personportrait", "/images/pc/emotion/default_person_82_82.png");
					}
					// Rows are keyed by transaction id, so if the joins give several rows for one
					// id, the last one read wins.
					datas.put(rs.getLong("transactid"), data);
				}
				return datas;
			}
		});
		return datas;
	}

	/**
	 *按协办单id查询协办单
	 * @param collaIds 协办单id
	 */
	public Map<Long, Map<String, Object>> queryQuitCollaListDataByQuitTransactEntryId(List<Long> collaIds) {
		// The locale is read before the empty check, so RequestContext is consulted even when no
		// ids are given.
		String flocaleId = String.valueOf(RequestContext.get().getLang().getLocale());
		Map<Long, Map<String, Object>> datas = new HashMap<>();
		if (collaIds.isEmpty()) {
			return datas;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT QUITCOLLA.FID collaid, QUITCOLLA.FSTARTDATE startdate, TRANSACT.FBILLNO billno");
		sql.append(" , TRANSACT.FAPPLYDATE applydate, TRANSACT.FAPPLYTYPE applytype");
		sql.append(" , TRANSACT.FAPPLIERID applyerid,QUITCOLLA.FCOLLASTATUS collastatus");
		sql.append(" FROM T_HERS_QUITCOLLA QUITCOLLA");
		sql.append(" LEFT JOIN T_HERS_QUITTRANSACTBILL TRANSACT ON TRANSACT.FID = QUITCOLLA.FQUITTRANSACTENTRYID");
		sql.append(" LEFT JOIN T_HERS_QUITTRANSACTBILL_A TRANSACT_A ON TRANSACT_A.FID = TRANSACT.FID");
		sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PERNONTSPROP ON PERNONTSPROP.FID = TRANSACT_A.FPERSONID");
		sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ADMINORG_L ON ADMINORG_L.FID = TRANSACT_A.FEXPECTDEPID AND ADMINORG_L.FLOCALEID = ?");
		sql.append(" LEFT JOIN T_HAOS_ADMINORG_L COMPANY_L ON COMPANY_L.FID = TRANSACT_A.FBCOMPANYID AND COMPANY_L.FLOCALEID = ?");
		sql.append(" LEFT JOIN T_HAOS_POSITION_L POSITION_L ON POSITION_L.FID = TRANSACT_A.FEXPECTPOSID AND POSITION_L.FLOCALEID = ?");
		sql.append(" LEFT JOIN T_HJMS_JOB_L JOB_L ON JOB_L.FID = TRANSACT_A.FEXPECTJOBID AND JOB_L.FLOCALEID = ?");
		sql.append(" LEFT JOIN T_HBSS_QUITTYPE_L QUITTPYE_L ON QUITTPYE_L.FID = TRANSACT.FQUITTYPEID AND QUITTPYE_L.FLOCALEID = ?");
		sql.append(" LEFT JOIN T_HBSS_QUITPERSONTAG_L QUITTAG_L ON QUITTAG_L.FID = TRANSACT_A.FQUITPERTAGID AND QUITTAG_L.FLOCALEID = ?");
		// The id placeholders come after the six locale placeholders in the JOIN clauses, which
		// fixes the parameter order below.
		sql.append(" WHERE QUITCOLLA.FID IN (?");
		
		// As in the transaction query, n ids give one "?" plus n-1 ", ?" segments.
		int size = collaIds.size();
		for (int i = 1; i < size; i++) {
			sql.append(", ?");
		}
		
		sql.append(")");
		List<Object> paramList = new ArrayList<>();
		// Six copies of the locale, one for each localized LEFT JOIN above and in the same order.
		paramList.add(flocaleId);
		paramList.add(flocaleId);
		paramList.add(flocaleId);
		paramList.add(flocaleId);
		paramList.add(flocaleId);
		paramList.add(flocaleId);
		if (!collaIds.isEmpty()) {
			for (Long collaId : collaIds) {
				paramList.add(collaId);
			}			
		}
		Object[] params = paramList.stream().toArray(Object[]::new);		
		datas = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
			@Override
			public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
				Map<Long, Map<String, Object>> datas = new HashMap<>();
				while (rs.next()) {
					Long collaId = rs.getLong("collaid"); 
					if (null == collaId) {
						continue;
					}
					Map<String, Object> data = new HashMap<>();
					// applyerid comes from the joined transaction, so a co-handler row with no
					// matching transaction gives 0.
					data.put("applyerid", rs.getLong("applyerid"));
					data.put("collaid", collaId);
					data.put("billno", rs.getString("billno"));
					data.put("applydate", rs.getDate("applydate"));
					// The raw applytype value is converted through
					// QuitTransactCollaHelper.getApplyType before it is stored.
					data.put("applytype", QuitTransactCollaHelper.getApplyType(rs.getString("applytype")));
					data.put("collastatus", rs.getString("collastatus"));
					data.put("startdate", rs.getDate("startdate"));
					// Entries are keyed by co-handler id, and a later row with the same id
					// replaces the earlier one.
					datas.put(collaId, data);
				}
				return datas;
			}
		});
		return datas;
	}

}
