// Stand-in for the AWS SDK's DynamoDBMapper (DynamoDB can't be reached here): each table is the JSON file
// dynamodb/<table>.json of the stand-in folder, {"<hash key>": {"<range key>": {attributes}}}.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.standin.StandInFolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class DynamoDBMapper {

    /** Stores the object's annotated attributes, replacing the item with the same keys. */
    public synchronized void save(Object object) {
        try {
            String file = tableFile(object.getClass());
            JSONObject item = item(object);
            String hash = keyValue(item, object.getClass(), DynamoDBHashKey.class);
            JSONObject table = StandInFolder.read(file);
            JSONObject items = table.has(hash) ? table.getJSONObject(hash) : new JSONObject();
            items.put(keyValue(item, object.getClass(), DynamoDBRangeKey.class), item);
            table.put(hash, items);
            StandInFolder.write(file, table);
        } catch (ReflectiveOperationException | JSONException e) {
            // Failures surface as IllegalStateException in this stub, where the SDK's mapper
            // throws its own mapping and service exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The items with the hash key of the expression's object, in range key order, read back through the setters. */
    public synchronized <T> List<T> query(Class<T> type, DynamoDBQueryExpression expression) {
        List<T> results = new ArrayList<>();
        try {
            String hash = keyValue(item(expression.hashKeyValues), type, DynamoDBHashKey.class);
            JSONObject items = StandInFolder.read(tableFile(type)).optJSONObject(hash);
            if (items == null) {
                return results;
            }
            // Range keys sort as strings here, so "10" comes before "9", while DynamoDB orders
            // number range keys by value.
            TreeSet<String> ranges = new TreeSet<>();
            for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                ranges.add(keys.next());
            }
            for (String range : ranges) {
                // The limit caps the whole result in this stub, whereas the SDK's paginated query
                // list treats it as a page size and still loads every matching item.
                if (expression.limit != null && results.size() >= expression.limit) {
                    break;
                }
                JSONObject item = items.getJSONObject(range);
                T object = type.newInstance();
                for (Method getter : type.getMethods()) {
                    String name = attributeName(getter);
                    if (name != null && item.has(name)) {
                        type.getMethod("s" + getter.getName().substring(1), getter.getReturnType())
                                .invoke(object, value(item.get(name), getter.getReturnType()));
                    }
                }
                results.add(object);
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return results;
    }

    private static String tableFile(Class<?> type) {
        return "dynamodb/" + type.getAnnotation(DynamoDBTable.class).tableName() + ".json";
    }

    private static JSONObject item(Object object) throws ReflectiveOperationException, JSONException {
        JSONObject item = new JSONObject();
        for (Method getter : object.getClass().getMethods()) {
            String name = attributeName(getter);
            if (name != null) {
                item.putOpt(name, getter.invoke(object));
            }
        }
        return item;
    }

    private static String attributeName(Method getter) {
        if (getter.isAnnotationPresent(DynamoDBAttribute.class)) {
            return getter.getAnnotation(DynamoDBAttribute.class).attributeName();
        }
        if (getter.isAnnotationPresent(DynamoDBHashKey.class)) {
            return getter.getAnnotation(DynamoDBHashKey.class).attributeName();
        }
        if (getter.isAnnotationPresent(DynamoDBRangeKey.class)) {
            return getter.getAnnotation(DynamoDBRangeKey.class).attributeName();
        }
        return null;
    }

    /** The item's value of the class's key of that kind; "" when the class has no such key. */
    private static String keyValue(JSONObject item, Class<?> type, Class<? extends Annotation> key) {
        for (Method getter : type.getMethods()) {
            if (getter.isAnnotationPresent(key)) {
                String name = attributeName(getter);
                if (!item.has(name)) {
                    throw new IllegalArgumentException("ValidationException: the key " + name + " has no value");
                }
                return item.optString(name);
            }
        }
        return "";
    }

    /** A stored value as the getter's type. */
    private static Object value(Object stored, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return ((Number) stored).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) stored).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) stored).doubleValue();
        }
        return stored.toString();
    }
}
