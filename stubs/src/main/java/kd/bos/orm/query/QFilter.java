/*
 * Stand-in for the host platform's QFilter: a condition on a (dotted) property, joined left to
 * right with others by and/or, and evaluated on the rows of the in-memory store. A reference is
 * compared by its id; a missing value compares as 0 or as an empty text.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Joined conditions are applied strictly left to right, with no precedence: a.or(b).and(c) means
 * (a or b) and c. Only =, !=, in, not in and <= are evaluated, and any other operator throws.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the row meets this condition and the ones joined to it. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        Object left = row.get(property);
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        switch (cp) {
            case "=":
                return compare(left, value) == 0;
            case "!=":
                return compare(left, value) != 0;
            case "in":
                return contains(left);
            case "not in":
                return !contains(left);
            case "<=":
                return compare(left, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private boolean contains(Object left) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            values = items;
        } else {
            return compare(left, value) == 0;
        }
        for (Object item : values) {
            if (compare(left, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static int compare(Object left, Object right) {
        BigDecimal leftNumber = toNumber(left, right);
        BigDecimal rightNumber = toNumber(right, left);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        // A number and a text are compared as numbers when the text parses, so 5 equals "5".
        // Otherwise both sides are compared as strings, with null taken as empty text.
        return String.valueOf(left == null ? "" : left).compareTo(String.valueOf(right == null ? "" : right));
    }

    private static BigDecimal toNumber(Object value, Object other) {
        if (value == null) {
            return other instanceof Number ? BigDecimal.ZERO : null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (!(value instanceof Number) && !(other instanceof Number)) {
            return null;
        }
        try {
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
