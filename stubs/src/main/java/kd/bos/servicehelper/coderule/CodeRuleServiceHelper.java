/*
 * Stand-in for the host platform's CodeRuleServiceHelper: a code rule per entity that numbers in
 * sequence (000001, 000002, ...).
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> LAST_NUMBERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return String.format("%06d", LAST_NUMBERS.computeIfAbsent(entityNumber, name -> new AtomicLong()).incrementAndGet());
    }
}
