/*
 * Runs StringJsonSaxParser on small inputs and compares a text trace of handler events against
 * expected strings. Each event is tagged with the char index where its token starts. This pins
 * down event order, value types, escape decoding, skipping of unread values and error positions.
 */
package com.js.kamobil.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The event stream of AbstractJsonSaxParser, run on StringJsonSaxParser (positions are char indices). */
public class JsonSaxParserTest {

	/** Records every event as "event@position", reading each value whole. */
	static class Recorder implements JsonHandler {
		final StringBuilder trace = new StringBuilder();

		void add(String event, long position) {
			// A space goes only between entries, so the trace matches the expected strings
			// exactly.
			trace.append(trace.length() == 0 ? "" : " ").append(event).append('@').append(position);
		}

		@Override public void onObjectStart(long position) { add("{", position); }
		@Override public void onObjectEnd(long position) { add("}", position); }
		@Override public void onArrayStart(long position) { add("[", position); }
		@Override public void onArrayEnd(long position) { add("]", position); }
		@Override public void onKey(long position, String key) { add("k:" + key, position); }
		/**
		 * getString reads each value whole; a FLOATING value prints as its parsed double, so
		 * -2.5e1 shows as -25.0.
		 */
		@Override public void onValue(long position, ValueReader reader) { add(reader.getType() + ":" + reader.getString(), position); }
		@Override public void onError(long position, String error) { add("error", position); }
		@Override public void onEnd(long position) { add("end", position); }
	}

	private static String trace(String json) {
		Recorder recorder = new Recorder();
		new StringJsonSaxParser(json).parse(recorder);
		return recorder.trace.toString();
	}

	@Test
	public void eventsCarryTypedValuesAndTheirStartPositions() {
		assertEquals("{@0 k:a@1 [@6 INTEGER:1@7 FLOATING:-25.0@10 BOOLEAN:true@18 BOOLEAN:false@24"
				+ " NULL:null@31 STRING:x\"\u00e9@37 ]@48 k:b@51 {@56 }@57 }@58 end@58",
				trace("{\"a\": [1, -2.5e1, true, false, null, \"x\\\"\\u00e9\"], 'b': {}}"));
		// A number at the very end of the input pushes nothing back.
		assertEquals("INTEGER:42@0 end@1", trace("42"));
	}

	@Test
	public void valuesTheHandlerLeavesUnreadAreSkipped() {
		final StringBuilder seen = new StringBuilder();
		// Each string is read only to its first char, so the parser has to skip the rest,
		// including the ',', '}' and ']' inside "x,y}]", without taking them as structure.
		new StringJsonSaxParser("{\"a\": \"x,y}]\", \"b\": [12, \"q\"]}").parse(new JsonHandlerImpl() {
			@Override
			public void onKey(long position, String key) {
				seen.append(key).append(' ');
			}

			@Override
			public void onValue(long position, ValueReader reader) {
				seen.append(reader.getType() == ValueReader.Type.STRING ? String.valueOf(reader.getNextChar()) : reader.getString()).append(' ');
			}
		});
		assertEquals("a x b 12 q ", seen.toString());
	}

	@Test
	public void errorsAreReportedWithTheirPosition() {
		// A char the state does not allow ends the parse.
		assertEquals("{@0 k:a@1 error@5 end@5", trace("{\"a\" 1}"));
		// A bracket that closes the wrong container is reported, and parsing goes on.
		assertEquals("[@0 INTEGER:1@1 error@2 end@2", trace("[1}"));
		// Broken literals, numbers and strings throw.
		assertThrows(IllegalStateException.class, () -> trace("[nul]"));
		assertThrows(NumberFormatException.class, () -> trace("[1-2]"));
		// A raw newline inside a string counts as broken.
		assertThrows(IllegalStateException.class, () -> trace("[\"a\nb\"]"));
	}
}
