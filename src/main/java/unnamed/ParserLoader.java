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
   * Only loads when type is false. It returns an empty SimpleNodeList rather than null.
   */
  public static Node openDb(String tagName, String id, boolean type) {
    Node res = null;

    if (!type) {
      res = ScreenLoader.load(tagName + ":" + id);
    }

    if (res == null) {
      return new SimpleNodeList();
    }

    return res;
  }
}
