/*
 * Records script-requested events as comma-separated text lines and appends them to the stored
 * events_log file. dispatch handles the write command, logEvent formats a line into the shared
 * static buffer, and saveLog pushes that buffer to storage and empties it, so each write reaches
 * storage at once. reset must run before the first write, because the buffer stays null until
 * then.
 */
package unnamed;

public final class EventLogger implements CommandHandler {
   private static int eventCount;
   private static StringBuffer logBuffer;

   public static void reset() {
      eventCount = 0;
      logBuffer = new StringBuffer();
   }

   public final void dispatch(ModuleCommand command, AppController controller) {
      Value result = null;
      if(command.method.equals("write")) {
         ScriptEngine.checkArgs(command.args, 2, 3, command);
         int count = 1;
         if(command.args.length > 2) {
            try {
               // A non-numeric count prints a message and keeps the default of 1 instead of
               // failing the command.
               count = Integer.parseInt(command.args[2].toString());
            } catch (NumberFormatException e) {
               System.out.println("Error: count needs to be a valid integer");
            }
         }

         // Returns the event time in whole seconds; for example, 5123 ms gives 5.
         result = new Value((int)(this.logEvent(command.args[0].toInt(), command.args[1].toString(), count) / 1000L));
      }

      // Any method other than write leaves the result null.
      command.result = result;
   }

   public static byte[] getLogBytes() {
      if(AppController.instance.storage.exists("events_log")) {
         return AppController.instance.storage.readFile("events_log");
      } else {
         return null;
      }
   }

   public static void clearLog() {
      if(AppController.instance.storage.exists("events_log")) {
         AppController.instance.storage.deleteFile("events_log");
      }

   }

   private long logEvent(int type, String text, int count) {
      long time = appendEvent(logBuffer, type, text, count);
      ++eventCount;
      saveLog();
      return time;
   }

   // Appends one "time,type,count,text" line
   private static long appendEvent(StringBuffer buffer, int type, String text, int count) {
      long time = System.currentTimeMillis();
      buffer.append(time);
      buffer.append(',');
      buffer.append(type);
      buffer.append(',');
      buffer.append(count);
      buffer.append(',');
      buffer.append(text);
      buffer.append('\n');
      return time;
   }

   private static void saveLog() {
      if(logBuffer.length() > 0) {
         AppController.instance.storage.append("events_log", logBuffer.toString().getBytes());
      }

      logBuffer.setLength(0);
      eventCount = 0;
   }

   public final void destroy() {
      saveLog();
   }
}
