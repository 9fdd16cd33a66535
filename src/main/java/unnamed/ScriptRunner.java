/*
 * Runs one parsed page script through the script engine on its own thread, against the given page,
 * and silently drops any exception it raises.
 */
package unnamed;

public final class ScriptRunner extends Thread {
   public PageScreen page;
   public ParseNode script;
   public String code;

   public ScriptRunner(PageScreen outer, PageScreen page, ParseNode script, String code) {
      this.page = page;
      this.script = script;
      this.code = code;
   }

   public final void run() {
      try {
         ScriptEngine.getInstance().execute(this.script, this.code, this.page);
      } catch (Exception e) {
         ;
      }
   }
}
