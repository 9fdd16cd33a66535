/*
 * Parses one small document with the parser ParserLoader picks and with SkmlParser. It checks that
 * both trees write back the same XML through the Object getXML command.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SkmlParserTest {
	private static final String DOC = "<?xml version=\"1.0\"?>\n<!-- data -->\n<catalog name=\"c\">\n"
			+ "  <item name=\"a\" title=\"x &lt; y\">Fish</item>\n  <item name=\"b\"/>\n</catalog>\n";

	/**
	 * The written XML is read from the command's result once invoke has run it on the root.
	 */
	private static String getXml(Node root) {
		ModuleCommand cmd = new ModuleCommand("Object", "getXML", new Value[0]);
		root.invoke(cmd);
		return cmd.result.toString();
	}

	private static Group parse(StreamParser parser, String text) throws Exception {
		return parser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	@Test
	public void bothParsersBuildTheSameTreeAndGetXmlWritesItBack() throws Exception {
		StreamParser xmlParser = ParserLoader.getParser();
		assertTrue(xmlParser instanceof SkmlXmlParser);
		Group fromSax = parse(xmlParser, DOC);
		Group fromTokenizer = parse(new SkmlParser(), DOC);

		assertEquals(2, fromSax.size());
		assertEquals("Fish", ((Group) fromSax.getByName("a")).getAt(0).toString());
		String xml = getXml(fromSax);
		// The XML declaration, the comment and the whitespace between elements are dropped, while
		// &lt; stays escaped in the attribute.
		assertEquals("<catalog name=\"c\"><item name=\"a\" title=\"x &lt; y\">Fish</item><item name=\"b\"/></catalog>", xml);
		assertEquals(xml, getXml(fromTokenizer));
		// Parsing the written XML again gives it back unchanged.
		assertEquals(xml, getXml(parse(new SkmlParser(), xml)));
	}
}
