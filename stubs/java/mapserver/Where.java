/*
 * Part of the map-server stand-in (see MapServerStub): evaluates the where clause of a query
 * (comparisons joined by AND and OR, with parentheses) on a feature's attributes.
 */
package mapserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Where {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|<>|!=|<=|>=|[=<>()]|[-+]?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*)");

    private final List<String> tokens = new ArrayList<String>();
    private int pos;
    private Map<String, Object> attributes;

    Where(String clause) {
        if (clause == null) {
            return;
        }
        Matcher matcher = TOKEN.matcher(clause);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!clause.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("where: " + clause);
        }
    }

    boolean test(Map<String, Object> attributes) {
        if (tokens.isEmpty()) {
            return true;
        }
        this.attributes = attributes;
        pos = 0;
        boolean result = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("where: " + tokens);
        }
        return result;
    }

    private boolean or() {
        boolean result = and();
        while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("OR")) {
            pos++;
            result = and() | result;
        }
        return result;
    }

    private boolean and() {
        boolean result = comparison();
        while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("AND")) {
            pos++;
            result = comparison() & result;
        }
        return result;
    }

    private boolean comparison() {
        if (tokens.get(pos).equals("(")) {
            pos++;
            boolean result = or();
            pos++;
            return result;
        }
        Object left = value(tokens.get(pos++));
        // Only comparisons with =, <>, !=, <, >, <=, >= or LIKE, joined by AND, OR and
        // parentheses, are understood here. SQL forms such as NOT, IN, BETWEEN or IS NULL make the
        // query fail with an exception rather than being evaluated.
        String operator = tokens.get(pos++).toUpperCase();
        Object right = value(tokens.get(pos++));
        if (operator.equals("LIKE")) {
            String regex = Pattern.quote(String.valueOf(right)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return String.valueOf(left).matches(regex);
        }
        int order = compare(left, right);
        switch (operator) {
            case "=":
                return order == 0;
            case "<>":
            case "!=":
                return order != 0;
            case "<":
                return order < 0;
            case ">":
                return order > 0;
            case "<=":
                return order <= 0;
            case ">=":
                return order >= 0;
            default:
                throw new IllegalArgumentException("operator " + operator);
        }
    }

    /** a quoted string, a number, or a field's value */
    private Object value(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (Character.isDigit(token.charAt(token.length() - 1)) && token.matches("[-+]?\\d+(\\.\\d+)?")) {
            return token;
        }
        return attributes.containsKey(token) ? attributes.get(token) : token;
    }

    private static int compare(Object left, Object right) {
        try {
            return Double.compare(Double.parseDouble(String.valueOf(left)), Double.parseDouble(String.valueOf(right)));
        } catch (NumberFormatException e) {
            return String.valueOf(left).compareTo(String.valueOf(right));
        }
    }
}
