/*
 * Keeps per-day event counts for the script module. "countinc" adds to an in-memory table, and
 * both "flush" and every flushThreshold-th increment write that table to the event_count file.
 * When the day changes, rotateLog appends the previous day's totals to event_log as val elements
 * and starts over. getLog wraps event_log in a count element, and clearLog deletes it. initialize
 * must run before dispatch, because the shared static counts table is null until then.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class EventCounter implements CommandHandler {
	/**
	 * Zero or less makes every increment flush, since pendingWrites is at least 1 when it is
	 * compared.
	 */
	public static int flushThreshold;
	private static int pendingWrites;
	public static Hashtable counts;
	/**
	 * The yyyyMMdd day that the current counts belong to; null until the first rotateLog.
	 */
	private String lastDate;
	
	public final void initialize() {
		flushThreshold = 5;
		pendingWrites = 0;
		lastDate = null;
		counts = new Hashtable();
	}
	
	public final void dispatch(ModuleCommand cmd, AppController controller) {
		Date now = new Date();
		
		if (cmd.method.equals("countinc")) {
			int qty;
			
			qty = 1;

			ScriptEngine.checkArgs(cmd.args, 1, 2, cmd);

			// A second argument that isn't an integer leaves qty at 1.
			if (cmd.args.length > 1) {
				try {
					qty = Integer.parseInt(cmd.args[1].toString());
				} catch (NumberFormatException e) {}
			}
			
			if (cmd.args.length > 0) {
				increment(cmd.args[0].toString(), qty, now);
			}
		} else if (cmd.method.equals("flush")) {
			ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
			flushCounts(now);
		} else if (cmd.method.equals("setwritecachesize")) {
			ScriptEngine.checkArgs(cmd.args, 1, 1, cmd);
			if (cmd.args.length == 1) {
				try {
					setWriteCacheSize(Integer.parseInt(cmd.args[0].toString()));
				} catch (NumberFormatException e) {}
			}
		} else {
			// Other methods clear the result; the handled ones leave it untouched.
			cmd.result = null;
		}
	}
	
	public final byte[] getLog() {
		return buildLogXml(new Date());
	}
	
	private byte[] buildLogXml(Date now) {
		// Rotating first puts a finished day into event_log before the log is read.
		rotateLog(now);
		if (AppController.instance.storage.exists("event_log")) {
			String log = new String(AppController.instance.storage.readFile("event_log"));
			return ("<count>" + log + "</count>").getBytes();
		}
		
		return null;
	}
	
	public static void clearLog() {
		if (AppController.instance.storage.exists("event_log")) {
			AppController.instance.storage.deleteFile("event_log");
		}
	}
	
	private void increment(String event, int qty, Date now) {
		int newVal;
		
		// Runs before the add, so a day change archives the old counts and the new count starts
		// the new day.
		rotateLog(now);
		
		if (counts.containsKey(event)) {
			int curVal = ((Integer)counts.get(event)).intValue();
			newVal = curVal + qty;
			counts.put(event, new Integer(newVal));
		} else {
			counts.put(event, new Integer(qty));
		}

		pendingWrites++;
		if (pendingWrites >= flushThreshold) {
			now = new Date();
			flushCounts(now);
		}
	}
	
	/* Loads saved counts and, once the day has changed, moves them into the event log. */
	private void rotateLog(Date now) {
		String date = formatDate(now);
		
		if (lastDate == null) {
			lastDate = date;
		}
		
		// An empty table triggers a reload from event_count. Its first line is the saved day and
		// each later line is name=count, so a line "clicks=3" restores clicks as 3.
		if (counts.isEmpty()) {
			if (AppController.instance.storage.exists("event_count")) {
				String countLog = new String(AppController.instance.storage.readFile("event_count"));
			
				int newlineIndex = countLog.indexOf("\n");
				lastDate = countLog.substring(0, newlineIndex);

				String remainingString = countLog.substring(newlineIndex + 1);
				
				while(remainingString.indexOf("\n") != -1) {
					int newLineIndex = remainingString.indexOf("\n");
					
					// Empty lines are skipped, and lines whose count won't parse are dropped by
					// the catch. Text after the last newline is not read.
					if (newLineIndex != 0) {
						String singleLogCount = remainingString.substring(0, newLineIndex);
						int delimIndex = singleLogCount.indexOf("=");
						try {
							Integer eventCountInt = Integer.valueOf(singleLogCount.substring(delimIndex + 1));
							counts.put(singleLogCount.substring(0, delimIndex), eventCountInt);
						} catch (Exception e) {}
					}
					remainingString = remainingString.substring(newLineIndex + 1);
				}
			} else {
				lastDate = date;
			}
		}
		
		// lastDate comes from the file when one was loaded, so counts saved on an earlier day are
		// archived under that day.
		if (!lastDate.equals(date)) {
			StringBuffer logBuffer;
			String countLog;
			Enumeration eventNames = counts.keys();
			
			if (AppController.instance.storage.exists("event_log")) {
				countLog = new String(AppController.instance.storage.readFile("event_log"));
				logBuffer = new StringBuffer(countLog);
			} else {
				logBuffer = new StringBuffer();
			}
			while (eventNames.hasMoreElements()) {
				Object key = eventNames.nextElement();
				String eventValue = counts.get(key).toString();
				logBuffer.append("<val date=\"" + lastDate + "\" type=\"" + XmlEscaper.escape((String)key) + "\" total=\"" + eventValue + "\" />\n");
			}

			countLog = logBuffer.toString();
			AppController.instance.storage.write("event_log", countLog.getBytes());
			// Clearing memory and deleting event_count together keep the archived totals from
			// being rotated a second time.
			counts.clear();
			AppController.instance.storage.deleteFile("event_count");
			lastDate = date;
		}
	}
	
	private void flushCounts(Date now) {
		String date = formatDate(now);
		StringBuffer logBuffer = new StringBuffer();
		
		// The first line is today's date, which rotateLog reads back as lastDate.
		logBuffer.append(date + "\n");

		// With no counts nothing is written, but the pending counter still resets.
		if (!counts.isEmpty()) {
			Enumeration eventNames = counts.keys();
			while (eventNames.hasMoreElements()) {
				Object key = eventNames.nextElement();
				logBuffer.append((String)key);
				logBuffer.append("=");
				logBuffer.append(counts.get(key));
				logBuffer.append("\n");
			}

			AppController.instance.storage.write("event_count", logBuffer.toString().getBytes());
		}
		
		pendingWrites = 0;
	}
	
	private static void setWriteCacheSize(int val) {
		EventCounter.flushThreshold = val;
	}
	
	public final void destroy() {
		flushCounts(new Date());
	}
	
	/* Formats a date as yyyyMMdd. */
	private static String formatDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1; after padding, day 5 of month 3 gives "03" and
		// "05".
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		String dayOfMonthString = Integer.toString(day);
		String monthString = Integer.toString(month);
		if (day < 10) {
			dayOfMonthString = "0" + dayOfMonthString;
		}
		if (month < 10) {
			monthString = "0" + monthString;
		}
		
		return year + monthString + dayOfMonthString;
	}
}
