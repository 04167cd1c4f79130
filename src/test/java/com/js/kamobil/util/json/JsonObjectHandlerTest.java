/*
 * Checks that a single JsonObjectHandler can be reused across StringJsonSaxParser runs. A parse
 * that fails leaves an error, and getJsonObject throws until the next parse succeeds and replaces
 * the object.
 */
package com.js.kamobil.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** JsonObjectHandler, as the bundle walks use it: one handler for many parses. */
public class JsonObjectHandlerTest {

	@Test
	public void buildsTheObjectAndAnErrorLastsOnlyUntilTheNextParse() throws Exception {
		JsonObjectHandler handler = new JsonObjectHandler();
		new StringJsonSaxParser("{\"a\": [1, {\"b\": null}, [true]], \"c\": \"d\"}").parse(handler);
		// Numbers come as doubles and a null drops its key.
		assertEquals("{\"a\":[1,{},[true]],\"c\":\"d\"}", handler.getJsonObject().toString());

		// Two values with no ',' between them make a syntax error.
		new StringJsonSaxParser("{\"a\": 1 2}").parse(handler);
		assertNotNull(handler.getError());
		assertThrows(Exception.class, handler::getJsonObject);

		new StringJsonSaxParser("{\"e\": 3.5}").parse(handler);
		assertEquals("{\"e\":3.5}", handler.getJsonObject().toString());
	}
}
