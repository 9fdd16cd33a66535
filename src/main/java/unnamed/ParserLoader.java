package unnamed;

public final class ParserLoader {
  private static StreamParser parser = null;

  /**
   * The class SkmlXmlParser is used if it loads, otherwise SkmlParser. The first result is cached for all
   * later calls.
   */
  public static StreamParser getParser() {
    if (parser == null) {
      try {
        parser = (StreamParser) Class.forName("unnamed.SkmlXmlParser").newInstance();
      } catch (Exception e) {
        parser = new SkmlParser();
      }
    }
    return parser;
  }

  /**
   * Only loads when dataOnly is false. It returns an empty SimpleNodeList rather than null.
   */
  public static Node createNode(String source, String tag, boolean dataOnly) {
    Node res = null;

    if (!dataOnly) {
      res = ScreenLoader.load(source + ":" + tag);
    }

    if (res == null) {
      return new SimpleNodeList();
    }

    return res;
  }
}
