// Stand-in for the host platform: rows in memory, read once, with filter and group-by.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Keeps the rows for which an expression such as "a=1 and (b='x' or c<>2)" holds. */
    public DataSet filter(String expression) {
        List<Row> kept = new ArrayList<>();
        for (Row row : rows.subList(position, rows.size())) {
            if (new Expression(expression, row).parse()) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows.subList(position, rows.size()), fields);
    }

    @Override
    public void close() {
        position = rows.size();
    }

    /** A small parser for the filter expressions: or, and, parentheses and comparisons. */
    private static final class Expression {
        private final String text;
        private final Row row;
        private int at;

        Expression(String text, Row row) {
            this.text = text;
            this.row = row;
        }

        boolean parse() {
            return or();
        }

        private boolean or() {
            boolean result = and();
            while (word("or")) {
                boolean next = and();
                result = result || next;
            }
            return result;
        }

        private boolean and() {
            boolean result = term();
            while (word("and")) {
                boolean next = term();
                result = result && next;
            }
            return result;
        }

        private boolean term() {
            skip();
            if (text.charAt(at) == '(') {
                at++;
                boolean result = or();
                skip();
                at++;
                return result;
            }
            Object left = operand();
            skip();
            String op = operator();
            Object right = operand();
            int cmp = QFilter.compare(left, right);
            switch (op) {
                case "=":
                case "==":
                    return QFilter.same(left, right);
                case "!=":
                case "<>":
                    return !QFilter.same(left, right);
                case ">":
                    return cmp > 0;
                case ">=":
                    return cmp >= 0;
                case "<":
                    return cmp < 0;
                default:
                    return cmp <= 0;
            }
        }

        private String operator() {
            int start = at;
            while (at < text.length() && "=!<>".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return text.substring(start, at);
        }

        private Object operand() {
            skip();
            if (text.charAt(at) == '\'') {
                int end = text.indexOf('\'', at + 1);
                String value = text.substring(at + 1, end);
                at = end + 1;
                return value;
            }
            int start = at;
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_.-".indexOf(text.charAt(at)) >= 0)) {
                at++;
            }
            String token = text.substring(start, at);
            if (token.matches("-?\\d+(\\.\\d+)?")) {
                return new java.math.BigDecimal(token);
            }
            return row.get(token.toLowerCase(Locale.ROOT));
        }

        private boolean word(String word) {
            skip();
            int end = at + word.length();
            if (end <= text.length() && text.substring(at, end).equalsIgnoreCase(word)
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                at = end;
                return true;
            }
            return false;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
