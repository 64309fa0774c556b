/*
 * Stand-in for the MDM server's client library (not the real one): builds the bulk-processing
 * task's search SQL from its parameters and writes its progress comments.
 *
 * Task parameters are "NAME=value" entries separated by ";". Each names a column of the searched
 * table and becomes a "NAME = ?" condition. The entry "SQL=<select>" gives a whole select instead;
 * "<<NAME>>" in it stands for the value of the parameter NAME, bound as a "?".
 */
package com.ibm.mdm.common.bulkprocessing.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BulkProcessingUtils {

    /** The parameter that holds a whole select. */
    public static final String SQL_PARAMETER = "SQL";

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern TABLE = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\.[A-Za-z_]");
    private static final Pattern PLACEHOLDER = Pattern.compile("<<([^>]*)>>");

    private boolean sqlProvided;
    private final List<Object> sqlParams = new ArrayList<Object>();

    /** Callers pass false; nothing here depends on it. */
    public BulkProcessingUtils(boolean flag) {
    }

    /**
     * Turns "NAME=value;NAME2=value2" into a map. A malformed entry throws
     * RuntimeException("ERROR_MALFORMED_TASK_PARAMETER#entry").
     */
    public HashMap<String, Object> parseDynamicParams(String params) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        sqlProvided = false;
        if (params == null) {
            return map;
        }
        for (String entry : params.split(";")) {
            if (entry.trim().length() == 0) {
                continue;
            }
            int idx = entry.indexOf('=');
            String name = idx < 0 ? "" : entry.substring(0, idx).trim();
            if (!NAME.matcher(name).matches()) {
                throw new RuntimeException("ERROR_MALFORMED_TASK_PARAMETER#" + entry.trim());
            }
            map.put(name, entry.substring(idx + 1).trim());
        }
        sqlProvided = map.containsKey(SQL_PARAMETER);
        return map;
    }

    public boolean isSQLProvided() {
        return sqlProvided;
    }

    /** SELECT clause FROM the clause's table [WHERE NAME = ? AND ...]; the values go to getSQLParams. */
    public String createDynamicSQL(String selectClause, HashMap<String, Object> params, boolean flag) {
        Matcher table = TABLE.matcher(selectClause);
        if (!table.find()) {
            throw new RuntimeException("ERROR_INVALID_SEARCH_CLAUSE#" + selectClause);
        }
        sqlParams.clear();
        StringBuilder sql = new StringBuilder("SELECT ").append(selectClause).append(" FROM ").append(table.group(1));
        String joiner = " WHERE ";
        for (Map.Entry<String, Object> param : new TreeMap<String, Object>(params).entrySet()) {
            sql.append(joiner).append(param.getKey()).append(" = ?");
            sqlParams.add(param.getValue());
            joiner = " AND ";
        }
        return sql.toString();
    }

    public String getCountClause(String searchClause) {
        return "COUNT(DISTINCT " + searchClause + ")";
    }

    /** The given select, its placeholders turned into "?" and their values into getSQLParams. */
    public String getParamedSQLOveride(HashMap<String, Object> params, boolean flag) {
        sqlParams.clear();
        Matcher placeholder = PLACEHOLDER.matcher((String) params.get(SQL_PARAMETER));
        StringBuffer sql = new StringBuffer();
        while (placeholder.find()) {
            String name = placeholder.group(1).trim();
            if (!params.containsKey(name) || SQL_PARAMETER.equals(name)) {
                throw new RuntimeException("ERROR_UNKNOWN_TASK_PARAMETER#" + name);
            }
            sqlParams.add(params.get(name));
            placeholder.appendReplacement(sql, "?");
        }
        placeholder.appendTail(sql);
        return sql.toString();
    }

    public String getParamedSQLOverideForCount(HashMap<String, Object> params, boolean flag) {
        return "SELECT COUNT(*) FROM (" + getParamedSQLOveride(params, flag) + ") ENTITIES";
    }

    /** The values of the last built select's "?", in order. */
    public List<Object> getSQLParams() {
        return sqlParams;
    }

    public String getCommentString(long estimatedVolume, long successCount, long failedCount,
            long lastProcessedEntityId, long elapsedTime) {
        return "Estimated volume: " + estimatedVolume + counts(successCount, failedCount, lastProcessedEntityId, elapsedTime);
    }

    public String getCommentStringWithTerminationReason(long requestCount, long successCount, long failedCount,
            long lastProcessedEntityId, long elapsedTime, String terminationReason) {
        return "Requests: " + requestCount + counts(successCount, failedCount, lastProcessedEntityId, elapsedTime)
                + "; " + getCommentStringWithTerminationReasonOnly(terminationReason);
    }

    public String getCommentStringWithTerminationReasonOnly(String terminationReason) {
        return "Terminated: " + terminationReason;
    }

    private static String counts(long successCount, long failedCount, long lastProcessedEntityId, long elapsedTime) {
        return "; successful: " + successCount + "; failed: " + failedCount
                + "; last processed entity ID: " + lastProcessedEntityId + "; elapsed time: " + elapsedTime + " ms";
    }
}
