/*
 * A Gson deserializer that walks the JSON tree recursively. It dispatches each element by its kind
 * and feeds array items and object values back through deserialize, so data nested to any depth
 * comes out as nested maps and lists. A JSON null, or a null element, becomes a Java null.
 */
package com.elravo.mmandroid.integration.moregames;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into plain Java values: objects become HashMaps, arrays ArrayLists, and primitives
 * Strings, Booleans, or Integers, Longs and Doubles as the number needs.
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json == null || json.isJsonNull()) {
			return null;
		} else if (json.isJsonPrimitive()) {
			return handlePrimitive(json.getAsJsonPrimitive());
		} else if (json.isJsonArray()) {
			return handleArray(json.getAsJsonArray(), context);
		} else {
			return handleObject(json.getAsJsonObject(), context);
		}
	}

	private Object handlePrimitive(JsonPrimitive json) {
		if (json.isBoolean()) {
			return json.getAsBoolean();
		} else if (json.isString()) {
			return json.getAsString();
		} else {
			String number = json.getAsString();
			// A decimal point or an exponent marks a floating number, so "2.0" and "1e3" become
			// Doubles even though they are whole; a number such as 42 goes on to the integer path.
			if (number.contains(".") || number.contains("e") || number.contains("E")) {
				return json.getAsDouble();
			}
			long value = json.getAsLong();
			// A value that fits in an int is narrowed: 42 becomes Integer 42, while 3000000000
			// stays a Long.
			if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
				return (int) value;
			}
			return value;
		}
	}

	private Object handleArray(JsonArray json, JsonDeserializationContext context) {
		List<Object> array = new ArrayList<Object>(json.size());
		for (JsonElement element : json) {
			array.add(deserialize(element, Object.class, context));
		}
		return array;
	}

	private Object handleObject(JsonObject json, JsonDeserializationContext context) {
		// A HashMap, so the order of the keys in the JSON is not kept.
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			map.put(entry.getKey(), deserialize(entry.getValue(), Object.class, context));
		}
		return map;
	}
}
