/*
 * Exercises the script engine of one running program: page templates, operators, strings, arrays,
 * dates, startup scripts and the errors it reports. Scripts run through TestApp.run, which returns
 * what they wrote with _d. Errors reach the errorCallback defined once at startup, which appends
 * name|value|flags; to a global that errors() reads and clears. Tests that check errors clear it
 * first, so output from earlier tests does not leak in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TestApp.run;

import java.io.Reader;
import java.io.StringReader;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptEngineTest {
	private static AppController app;
	private static ScriptEngine engine;

	@BeforeClass
	public static void startProgram() throws Exception {
		app = TestApp.start();
		engine = app.scriptEngine;
		// navigator.next is refused while the start page still loads on the MIDlet's thread
		for (int i = 0; i < 100 && (AppController.rendering || AppController.loadingPage); i++) {
			Thread.sleep(50);
		}
		engine.runScript("var errors = ''; function errorCallback(name, value, flags) { errors += name + '|' + value + '|' + flags + ';'; }");
	}

	private static String errors() throws Exception {
		return run("_d(errors); errors = '';");
	}

	/**
	 * Reads size chars at a time until the reader returns -1, so the chunk size decides where the
	 * template's reads are split.
	 */
	private static String readAll(Reader in, int size) throws Exception {
		StringBuffer text = new StringBuffer();
		char[] buffer = new char[size];
		for (int n; (n = in.read(buffer, 0, size)) != -1;) {
			text.append(buffer, 0, n);
		}
		return text.toString();
	}

	@Test
	public void pageTemplatesWriteTextValuesAndIncludes() throws Exception {
		app.storage.write("inc/head.inc", "<h>#=title#</h>".getBytes("UTF-8"));
		// In the template, #...# is script, #=expr# writes a value, #+path# includes a stored file
		// and ## writes one '#'; the loop writes i for 0 and 1.
		String page = "#var title = 'T'; var i = 0;#<p>#+inc/head.inc#</p>#while (i < 2) {#<i n=\"#=i#\"/>#i += 1;}# a##b";
		assertEquals("<p><h>T</h></p><i n=\"0\"/><i n=\"1\"/> a#b",
				new String(engine.compile(new StringReader(page), "page", true), "UTF-8"));
		// The 4096-char read takes the whole page in one chunk and serves as the reference for the
		// smaller chunk sizes.
		String script = readAll(new TemplateReader(new StringReader(page), app.storage), 4096);
		// chunks that end at the include's first '#', after it, within its path and before its last '#'
		int[] sizes = { 32, 33, 40, 46 };
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(script, readAll(new TemplateReader(new StringReader(page), app.storage), sizes[i]));
		}
	}

	@Test
	public void languageOperatorsFunctionsArraysAndErrors() throws Exception {
		// Numbers divide as integers, so 7 / 3 gives 2 and 7 % 3 gives 1. The expression 3 << 1 |
		// 2 & 0 is 6 | 0, and '1.5' * 2 gives NaN.
		assertEquals("13 2 1 6 -7 true false NaN a1 true",
				run("_d(1 + 3 * 4); _d(' ' + 7 / 3 + ' ' + 7 % 3 + ' ' + (3 << 1 | 2 & 0) + ' ' + -7 + ' ');"
						+ "_d('10' == 10); _d(' '); _d(3 != 3 || !true); _d(' ' + '1.5' * 2 + ' ' + 'a' + 1 + ' ' + ('b' > 'a'));"));
		// As a condition, the string 'abc' counts as false while 'yes' counts as true.
		assertEquals("FTT", run("if ('abc') _d('T'); else _d('F'); if ('yes') _d('T'); if (1) _d('T');"));
		// Parameters are local: f doubles its own x, giving 3 * 2 + 4 = 10, and the outer x stays
		// 3.
		assertEquals("10 3", run("var x = 3; function f(x, y) { x = x * 2; return x + y; } _d(f(x, 4) + ' ' + x);"));
		// Storing a[5] raises the length from 3 to 6, a key that is not a number leaves the length
		// alone, and substr takes a start and a length.
		assertEquals("3 c 6 v 2 bc", run("var a = 'a,b,c'.split(','); _d(a.length + ' ' + a[2]); a[5] = 'z'; a['k'] = 'v';"
				+ "_d(' ' + a.length + ' ' + a['k']); var n = new Array(); for (var i = 0; i < 2; i += 1) { n[i] = i; }"
				+ "_d(' ' + n.length + ' ' + 'abcd'.substr(1, 2));"));
		assertEquals("6", run("var o = new Object(); o.uid = 5; _d(o.uid + 1);"));
		errors();
		engine.runScript("var z = 1 / 0;");
		// The value passed with a run-time error is the failing source text with flags 3, unlike
		// the flags 4 of a page that does not parse.
		assertEquals("java.lang.ArithmeticException: / by zero|var z = 1 / 0;|3;", errors());
		engine.runScript("'abc'.nosuch();");
		assertEquals("Error: Unsupported string method: nosuch|abc.nosuch|3;", errors());
	}

	@Test
	public void stringAndArrayMethodsAtTheirEdges() throws Exception {
		assertEquals("3 b c", run("var p = 'a--b--c'.split('--'); _d(p.length + ' ' + p[1] + ' ' + p[2]);"));
		// A length that runs past the end is cut at the end of the string, so start 3 in 'hello'
		// gives 'lo'.
		assertEquals("lo", run("_d('hello'.substr(3, 4));"));
		// filter skips the slots of new Array(3) that were never set, keeping only 'ab'.
		assertEquals("1 ab", run("var s = new Array(3); s[1] = 'ab'; var f = s.filter('a'); _d(f.length + ' ' + f[0]);"));
	}

	@Test
	public void dateBuiltinFormatsSecondsOrNow() throws Exception {
		// 129600 seconds is 36 hours after the epoch, noon on 2 January 1970 in UTC, so the
		// argument is taken as seconds; without an argument the current time is formatted.
		assertEquals("02.01.70", run("_d(formatdate('dd.MM.yy', 129600));"));
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), run("_d(formatdate('yyyy'));"));
	}

	@Test
	public void theStartupScriptsFunctionsStayDefined() throws Exception {
		app.storage.write(app.getSetting("StartJS"), "var greeting = 'hi '; function greet(n) { return greeting + n; }".getBytes("UTF-8"));
		engine.runScriptFile(app.getSetting("StartJS"), null);
		assertEquals("hi x", run("_d(greet('x'))"));
	}

	@Test
	public void aPageThatDoesNotParseIsReportedOnceAndKeysStillWork() throws Exception {
		errors();
		app.storage.write("bad.skml", "<Page>#var x = (;#</Page>".getBytes("UTF-8"));
		engine.runScript("navigator.next('bad.skml');");
		// The parse error is reported once, with flags 4 and the page path as its value, and the
		// home page stays shown.
		assertEquals("Error: unexpected ; (line 1)|bad.skml|4;", errors());
		assertEquals("home", GameScreen.getInstance().rootPanel.getName());
		// Key -5 on the home page still leads to the about page, so a failed page leaves key
		// handling working.
		GameScreen.getInstance().keyPressed(-5);
		for (int i = 0; i < 100 && !"about".equals(TestApp.page()); i++) {
			Thread.sleep(20);
		}
		assertEquals("about", GameScreen.getInstance().rootPanel.getName());
	}

	@Test
	public void unknownObjectsAndMethodsAreReported() throws Exception {
		errors();
		engine.runScript("nosuch.open(1);");
		engine.runScript("navigator.nosuch();");
		engine.runScript("device.nosuch();");
		assertEquals("Error: unknown object nosuch|nosuch.open|3;Error: unknown method nosuch|navigator.nosuch|3;"
				+ "Error: unknown method nosuch|device.nosuch|3;", errors());
	}

	@Test
	public void navigatorNextCompilesTheNextPageAndStopsItsCaller() throws Exception {
		app.storage.write("next.skml", "#shown = 'yes';#<Page name=\"next\"></Page>".getBytes("UTF-8"));
		engine.runScript("shown = 'no'; after = 'no'; navigator.next('next.skml'); after = 'yes';");
		// shown is 'yes' because the next page's template ran inside navigator.next, and after
		// stays 'no' because the rest of the calling script was not run.
		assertEquals("yes no", run("_d(shown + ' ' + after);"));
	}
}
