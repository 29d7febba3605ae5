// Stand-in for the host platform: full-text search over the rows kept under an index name.
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** An index is the store table of the same name (e.g. t_hr_allinfo): its rows are what is searched. */
public class FullTextQuery {
    /** The selected fields ("" or "*": all) of the rows that pass the filter, page by page from 1. */
    public List<FTRowData> search(String index, String selectFields, FTFilter filter, int page, int pageSize) {
        List<FTRowData> found = new ArrayList<>();
        int skip = Math.max(page - 1, 0) * pageSize;
        for (DynamicObject row : ORM.Store.query(index, null, "id", -1)) {
            Map<String, Object> values = row.getValues();
            if (filter != null && !filter.test(values)) {
                continue;
            }
            if (skip-- > 0) {
                continue;
            }
            if (found.size() == pageSize) {
                break;
            }
            Map<String, Object> selected = new LinkedHashMap<>();
            List<String[]> fields = ORM.Store.parseSelect(selectFields);
            if (fields.isEmpty()) {
                selected.putAll(values);
            }
            for (String[] field : fields) {
                selected.put(field[1].toLowerCase(Locale.ROOT), values.get(field[0]));
            }
            found.add(new FTRowData(selected));
        }
        return found;
    }
}
