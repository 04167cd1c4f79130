/*
 * Writes JSON to temporary UTF-8 files to check RandomAccessJsonSaxParser. Event positions are
 * byte offsets, so a 2- or 3-byte char advances them by 2 or 3. Any reported start can be passed
 * back to parseValueAt or parseKeyValueAt to parse just that value or pair again. Each check runs
 * with a tiny buffer and with the default one. Cut-off input, or a char that needs 4 UTF-8 bytes,
 * makes parse throw.
 */
package com.js.kamobil.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RandomAccessJsonSaxParser: UTF-8 byte positions, and parsing again from a stored position. */
public class RandomAccessJsonSaxParserTest {

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String json) throws IOException {
		File file = folder.newFile();
		// Written as UTF-8 so the byte offsets in the expected traces hold.
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The events of parseValueAt, or of parseKeyValueAt with keyValue. */
	private static String at(RandomAccessJsonSaxParser parser, long position, boolean keyValue) {
		JsonSaxParserTest.Recorder recorder = new JsonSaxParserTest.Recorder();
		if (keyValue) {
			parser.parseKeyValueAt(position, recorder);
		} else {
			parser.parseValueAt(position, recorder);
		}
		return recorder.trace.toString();
	}

	@Test
	public void positionsAreByteOffsetsThatParseAgainFromThere() throws IOException {
		File file = write("{\"\u00e4\u20ac\": [{\"id\": 1}, {\"id\": \"\u00fc\"}], \"1\": \"A1B2\", \"2\": \"C3\"}");
		// A 3-byte buffer splits the 2- and 3-byte chars and seeks outside the buffer; the default
		// one seeks inside it.
		for (int bufferSize : new int[] {3, RandomAccessJsonSaxParser.DEFAULT_BUFFER_SIZE}) {
			RandomAccessJsonSaxParser parser = new RandomAccessJsonSaxParser(file, bufferSize);
			JsonSaxParserTest.Recorder recorder = new JsonSaxParserTest.Recorder();
			parser.parse(recorder);
			// Trace: ä takes bytes 2..3 and € 4..6, then '"' 7, ':' 8 and a space 9, so '[' sits
			// at 10 where a char index would give 7.
			assertEquals("{@0 k:\u00e4\u20ac@1 [@10 {@11 k:id@12 INTEGER:1@18 }@19 {@22 k:id@23 STRING:\u00fc@29 }@33 ]@34"
					+ " k:1@37 STRING:A1B2@42 k:2@50 STRING:C3@55 }@59 end@59", recorder.trace.toString());

			// A value inside a container ends at the container's next ',' or closing bracket.
			assertEquals("{@22 k:id@23 STRING:\u00fc@29 }@33 end@34", at(parser, 22, false));
			assertEquals("{@11 k:id@12 INTEGER:1@18 }@19 end@20", at(parser, 11, false));
			// So does a key and its value.
			assertEquals("k:1@37 STRING:A1B2@42 end@48", at(parser, 37, true));
			assertEquals("k:2@50 STRING:C3@55 end@59", at(parser, 50, true));
			parser.close();
		}
	}

	@Test
	public void truncatedInputAndCharsBeyondUtf16Throw() throws IOException {
		RandomAccessJsonSaxParser truncated = new RandomAccessJsonSaxParser(write("{\"a\": \"ab"));
		// The string is cut off before its closing quote.
		assertThrows(IllegalStateException.class, () -> truncated.parse(new JsonSaxParserTest.Recorder()));
		// The emoji is a surrogate pair in Java and 4 bytes in UTF-8.
		RandomAccessJsonSaxParser emoji = new RandomAccessJsonSaxParser(write("[\"\ud83d\ude00\"]"));
		assertThrows(IllegalStateException.class, () -> emoji.parse(new JsonSaxParserTest.Recorder()));
	}
}
