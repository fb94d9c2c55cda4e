/*
 * Converts between URL query strings and nested maps, with bracket keys such as a[b] for map
 * entries and a[] for list items. Parsing splits the text on &, turns each pair into a nested map
 * along one path through parseToken, and folds these with mergeParams so that repeated keys become
 * lists. Building walks a map with the flatten methods into key/value items, sorts them by key,
 * and URL-encodes each one as key=value joined with &. All methods are static and keep no state
 * between calls.
 */
package com.beldafen.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class QueryString {

    /**
     * Only the text between the first and second '?' is parsed. A URL with no query text after a
     * '?' gives null, not an empty map.
     */
    public static Map<String, Object> params(String url) {
        String[] tokens = url.split("\\?");
        if (tokens != null && tokens.length >= 2) {
            return parse(tokens[1]);
        } else {
            return null;
        }
    }

    /**
     * A null map gives an empty string. Example: {c: [2, 3], a: {b: 1}} flattens to c[]=2, c[]=3
     * and a[b]=1, sorts to a[b], c[], c[], and serializes as a%5Bb%5D=1&c%5B%5D=2&c%5B%5D=3.
     */
    public static String createQueryString(Map params) {
        if (params == null) {
            return "";
        }

        // flatten the params
        List<Map> items = new ArrayList<Map>();
        flattenParams(params, items);
        // sort the array by keys
        Collections.sort(items, new Comparator<Map>() {
            // The sort is stable, so items that share a key, such as one list's entries, keep
            // their list order. A null key compares equal to everything.
            public int compare(Map a, Map b) {
                String aKey = (String) a.get("key");
                String bKey = (String) b.get("key");
                if (aKey != null && bKey != null) {
                    return aKey.compareTo(bKey);
                }
                return 0;
            }
        });

        // serialize the params
        String qs = serializeQsItems(items);

        return qs;
    }

    private static Map<String, Object> parse(String qs) {
        String[] components = StringUtils.split(qs, "&");
        ArrayList<Object> tokens = new ArrayList<Object>();

        if (components == null) {
            components = new String[0];
        }

        for (int i = 0; i < components.length; i++) {
            Object token = parseToken(components[i], null);
            tokens.add(token);
        }

        // Starting from an empty map means mergeObjects adds each token's entries into this one
        // map in place, in component order.
        Object merged = new HashMap<String, Object>();
        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.get(i);
            merged = mergeParams(merged, token);
        }

        return (Map) merged;
    }

    private static String serializeQsItems(List<Map> items) {
        List<String> serializableComponents = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            Map item = items.get(i);
            String key = (String) item.get("key");
            Object value = item.get("value");
            serializableComponents.add(encodeSimpleParam(key, value));
        }
        return StringUtils.join(serializableComponents, "&");
    }

    /**
     * A null value is written as empty, giving key=. Both parts are form-encoded as UTF-8, so
     * spaces become + and brackets become %5B and %5D.
     */
    private static String encodeSimpleParam(String key, Object value) {
        String token = "";
        try {
            Object val = value == null ? "" : value;
            key = URLEncoder.encode(key, "UTF-8");
            val = URLEncoder.encode(val.toString(), "UTF-8");
            token = key + "=" + val;
        } catch (Exception e) {
            System.out.println("" + e.getMessage());
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Top-level keys are used as they stand. Nested maps and lists extend them through the two
     * helpers, and any other value becomes one {key, value} item.
     */
    private static void flattenParams(Map params, List<Map> items) {
        Set<Object> keySet = params.keySet();
        for (Object key : keySet) {
            Object value = params.get(key);
            if (value instanceof Map) {
                flattenDictionaryParam((Map) value, key, items);
            } else if (value instanceof List) {
                flattenArrayParam((List) value, key, items);
            } else {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("key", key);
                item.put("value", value);
                items.add(item);
            }
        }
    }

    /**
     * Every element gets the same key plus [], so list positions are not encoded. A list inside a
     * list gives key[][].
     */
    private static void flattenArrayParam(List array, Object key, List<Map> items) {
        for (Object value : array) {
            String realKey = key + "[]";
            if (value instanceof Map) {
                flattenDictionaryParam((Map) value, realKey, items);
            } else if (value instanceof List) {
                flattenArrayParam((List) value, realKey, items);
            } else {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("key", realKey);
                item.put("value", value);
                items.add(item);
            }
        }
    }

    /**
     * Each entry extends the key with [k]. For example, key a with {b: {c: 1}} yields a[b][c] with
     * value 1.
     */
    private static void flattenDictionaryParam(Map dictionary, Object key, List<Map> items) {
        Set<Object> keySet = dictionary.keySet();

        for (Object k : keySet) {
            String realKey = key + "[" + k + "]";
            Object value = dictionary.get(k);
            if (value instanceof Map) {
                flattenDictionaryParam((Map) value, realKey, items);
            } else if (value instanceof List) {
                flattenArrayParam((List) value, realKey, items);
            } else {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("key", realKey);
                item.put("value", value);
                items.add(item);
            }
        }
    }

    /**
     * The first call, with val null, splits and decodes one name=value pair. Each later call peels
     * the last bracket group off the name and wraps the value. Example: a[b][]=1 becomes (a[b][],
     * 1), then (a[b], [1]), then (a, {b: [1]}), and finally the map {a: {b: [1]}}.
     */
    private static Object parseToken(String key, Object val) {
        if (val == null) {
            // Split treats = as a separator and drops empty pieces, and only the first two pieces
            // are kept. So x=1=2 keeps the value 1, and x= gets an empty value.
            String[] parsedKeyOrValue = StringUtils.split(key, "=");

            String str1 = parsedKeyOrValue.length > 0 ? parsedKeyOrValue[0] : "";
            String str2 = parsedKeyOrValue.length > 1 ? parsedKeyOrValue[1]
                    : "";

            try {
                str1 = URLDecoder.decode(str1, "UTF-8");
                str2 = URLDecoder.decode(str2, "UTF-8");
            } catch (Exception e) {
                System.out.println("" + e.getMessage());
                e.printStackTrace();
            }

            // str2 is never null here, so this call always takes the else branch.
            return parseToken(str1, str2);
        } else {
            // strip surrounding whitespace
            key = StringUtils.strip(key);

            // split "name[sub]" into the outer name and the bracketed part
            Pattern pattern = Pattern.compile("(.*)\\[([^\\]]*)\\]$");
            // The greedy first group makes the match take the last bracket pair at the end of the
            // name. For a[b][c] it gives a[b] and c.
            Matcher matcher = pattern.matcher(key);

            List<String> matches = new ArrayList<String>();
            if (matcher.find()) {
                matches.add(matcher.group(0));
                matches.add(matcher.group(1));
                matches.add(matcher.group(2));
            }

            // A name with no trailing bracket pair ends the recursion. An empty name gives an
            // empty map, which adds nothing when merged.
            if (matches.size() < 1) {
                HashMap map = new HashMap<String, Object>();
                if (key.length() > 0) {
                    if (val != null) {
                        map.put(key, val);
                    }
                }

                return map;
            } else {
                String k = null;
                if (matches.size() > 1) {
                    k = matches.get(1);
                }

                String rest = null;
                if (matches.size() > 2) {
                    rest = matches.get(2);
                }

                k = k != null ? k : "";
                rest = rest != null ? rest : "";
                // Empty brackets wrap the value in a one-element list; filled brackets wrap it in
                // a one-entry map under that name.
                if (rest.length() < 1) {
                    List<Object> newVal = new ArrayList<Object>();
                    newVal.add(val);
                    val = (Object) newVal;
                    return parseToken(k, val);
                } else {
                    Map<String, Object> newVal = new HashMap<>();
                    newVal.put(rest, val);
                    val = (Object) newVal;
                    return parseToken(k, val);
                }
            }
        }
    }

    /**
     * Maps merge key by key. A list meeting a list or a plain value becomes one new list holding
     * both sides' elements, and two plain values become a two-element list, so x=1&x=2 gives [1,
     * 2]. A null left side takes the addition as it is.
     */
    private static Object mergeParams(Object params, Object addition) {
        Object merged = null;
        if (params == null) {
            merged = addition;
        } else if (Map.class.isInstance(params) && Map.class.isInstance(addition)) {
            merged = mergeObjects((Map) params, (Map) addition);
        } else if (List.class.isInstance(params) && List.class.isInstance(addition)) {
            merged = new ArrayList();
            ((List) merged).addAll((List) params);
            ((List) merged).addAll((List) addition);
        } else if (List.class.isInstance(params) && !List.class.isInstance(addition)) {
            merged = new ArrayList();
            ((List) merged).addAll((List) params);
            ((List) merged).add(addition);
        } else if (!Map.class.isInstance(params) && List.class.isInstance(addition)) {
            merged = new ArrayList();
            ((List) merged).add(params);
            ((List) merged).addAll((List) addition);
        } else if (!Map.class.isInstance(addition) &&
                !List.class.isInstance(addition)) {
            merged = new ArrayList();
            ((List) merged).add(params);
            ((List) merged).add(addition);
        }
        return merged;
    }

    /**
     * Changes and returns params itself, going through mergeParams for keys present on both sides.
     */
    private static Map mergeObjects(Map params, Map addition) {
        Iterator iterator = addition.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            String key = (String) pair.getKey();
            Object left = params.get(key);
            Object right = pair.getValue();
            Object merged = mergeParams(left, right);
            params.put(key, merged);
        }
        return params;
    }

}
