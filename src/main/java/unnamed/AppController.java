/*
 * Holds the single controller of the application: it reads settings from the record store or
 * application properties, builds storage, the script engine and the update manager, and then opens
 * the first page. A startApp call runs prepareLaunch and then launch on a new thread. launch picks
 * the start page from flags, push alarms, pending sync files and SMS push, and it starts a
 * self-renewing update timer. After that, every request goes through handleRequest. It sends
 * "navigator" requests to page loading and history, and "contentserver" requests to the updater.
 * The page history, the reused navRequest and the static busy and rendering flags are shared by
 * these paths. cleanup destroys modules, buffers, storage and the timer, and clears the instance.
 */
package unnamed;

import com.sk.jclient.Main;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class AppController implements EventHandler, Callback {

	/**
	 * Set by the constructor and cleared by cleanup, so create can build a new controller after
	 * shutdown.
	 */
	public static AppController instance = null;

	public static String appClassName;

	private boolean reportingError = true;

	public boolean started = false;

	public final String appDirectory;

	public final boolean showBusyDialog;

	public final String imei;

	public String startupPath;

	public String homeUrl;

	public final String userAgent;

	public final long updateTime;

	public final String syncAskUrl;

	public final boolean syncWithTemp;

	public final boolean copyFilesLater;

	public final boolean updateWhileRoaming;

	public boolean heartbeatPushEnabled;

	public final String defaultSyncCallback;

	public final String heartbeatPushXml;

	public final String copyFilesStartupXml;

	public String idleUrl;

	public String idleReturnXml; // may be null

	public boolean qaTest = false;

	public boolean asyncImages = true;

	public final boolean updateOnError;

	public static boolean busy;

	public static boolean busyDialogEnabled;

	public static boolean rendering = false;

	public static boolean loadingPage = false;

	/**
	 * Persisted under the "flags" record; launch clears bit 0x01 on load and sends the first page
	 * to syncAskUrl when bit 0x02 is set.
	 */
	public static byte flags;

	public static String busyReason;

	/**
	 * Each entry is a String[2] holding a page URL and the screen path that was focused on it, so
	 * "back" can reload the page and refocus that screen.
	 */
	private Stack history;

	/**
	 * Module handlers cached by name; createModule fills it on first use and cleanup destroys and
	 * empties it.
	 */
	private static final Hashtable modules = new Hashtable();

	public MIDlet midlet;

	public Main main;

	public UpdateManager updater;

	public EventCounter statsBuffer;
	
	public EventLogger logBuffer;
	
	public ScriptEngine scriptEngine;

	public String alertCallback;
	
	private String currentUrl;
	
	public Storage storage;
	
	/**
	 * Reused for start-up, error recovery and back navigation; its name, method and args are
	 * changed in place, so later code sees earlier edits.
	 */
	private ModuleCommand navRequest;
	
	private static final ModuleCommand updateRequest = new ModuleCommand("contentserver", "doupdate", null);

	/**
	 * Holds only the most recently scheduled update task, which is the one cleanup cancels.
	 */
	private TimerTask pendingTask = null;

	public boolean permissionsPrompted = false;

	public boolean fullScreen = true;

	private LoadingCanvas loadingCanvas;

	public boolean displayEnabled = true;

	public int surfsyncVersion;

	public static Timer timer;
	
	/**
	 * Returns null when a controller already exists, so callers must check the result; the
	 * constructor assigns instance itself.
	 */
	public static AppController create(MIDlet startMidlet, Main mainApp) {
		if (instance == null) {
			appClassName = mainApp.getClass().getName();
			return new AppController(startMidlet, mainApp);
		}
		return null;
	}

	private AppController(MIDlet startMidlet, Main mainApp) {
		midlet = startMidlet;
		main = mainApp;
		instance = this;
		storage = new Storage(this);
		timer = new Timer();
		PushRegistry.listConnections(true);

		Strings.load();

		String settingsTemp;
		// check fullscreen mode
		if ((settingsTemp = getSetting("fullscreen")) != null && settingsTemp.length() > 0) {
			fullScreen = UiComponent.parseBoolean(settingsTemp);
		}
		// check surfsync version
		String surfsyncVersionTmp = getSetting("SurfsyncVersion");
		// A missing setting reads as "" and fails to parse, so the version falls back to 4.
		try {
			surfsyncVersion = Integer.parseInt(surfsyncVersionTmp);
		} catch (NumberFormatException e) {
			surfsyncVersion = 4;
		}
		
		loadingCanvas = new LoadingCanvas(fullScreen, !mainApp.isKiosk());

		if ((settingsTemp = getSetting("UseFileSystem")) != null) {
			Storage.useFileSystem = UiComponent.parseBoolean(settingsTemp);
		}

		// SKB: prompt user for permissions
		if (Storage.useFileSystem) {
			int readPermission = startMidlet.checkPermission("javax.microedition.io.Connector.file.read");
			int writePermission = startMidlet.checkPermission("javax.microedition.io.Connector.file.write");
			// Only a denied read or write permission, together with PromptForPermissions set true,
			// shows the alert; startApp and launch then hold back while permissionsPrompted is
			// true.
			if ((readPermission != 1) || (writePermission != 1)) {
				settingsTemp = getSetting("PromptForPermissions");
				if (settingsTemp != null) {
					permissionsPrompted = UiComponent.parseBoolean(settingsTemp);
					if (permissionsPrompted) {
						showPermissionsAlert();
					}
				}
			}
		}

		String rootpath = startMidlet.getAppProperty("FileSystemRoot");
		if (rootpath == null) {
			rootpath = System.getProperty("fileconn.dir.private");
		}
		// alternative spelling of the property name
		if (rootpath == null) {
			rootpath = System.getProperty("filconn.dir.private");
		}
		if (rootpath == null && !permissionsPrompted) {
			Enumeration rootsEnumeration = FileSystemRegistry.listRoots();
			if (rootsEnumeration.hasMoreElements()) {
				rootpath = (String) rootsEnumeration.nextElement();
				if (!rootpath.startsWith("file:")) {
					rootpath = "file:///" + rootpath;
				}
			}
		}

		String directoryPath = getSetting("AppDirectory");
		appDirectory = (directoryPath == null) ? rootpath : rootpath + directoryPath;

		settingsTemp = getSetting("SyncWithTemp");
		syncWithTemp = (settingsTemp == null) ? false : UiComponent.parseBoolean(settingsTemp);

		settingsTemp = getSetting("ShowBusyDialog");
		showBusyDialog = (settingsTemp == null) ? false : UiComponent.parseBoolean(settingsTemp);

		settingsTemp = getSetting("HttpPullFile");
		
		// A missing or non-numeric value leaves 0. Values under one minute also become 0, which
		// turns periodic updates off because launch needs updateTime > 0. For example, "30000"
		// gives 0 and "3600000" stays 3600000.
		long timeTemp = 0;
		try {
			timeTemp = Long.parseLong(getSetting("UpdateTime"));
		} catch (NumberFormatException e) {
		}		
		updateTime = (timeTemp < 60000) ? 0 : timeTemp;

		userAgent = getSetting("UserAgent");

		if ((settingsTemp = getSetting("QATest")) != null) {
			qaTest = UiComponent.parseBoolean(settingsTemp);
		}

		if ((settingsTemp = getSetting("AsyncImages")) != null && settingsTemp.length() > 0) {
			asyncImages = UiComponent.parseBoolean(settingsTemp);
			storage.synchronousImages = !asyncImages;
		}

		settingsTemp = getSetting("SyncAsk");
		// An empty SyncAsk setting is stored as null, which launch tests before it uses this URL.
		syncAskUrl = (settingsTemp.length() > 0) ? settingsTemp : null;

		settingsTemp = getSetting("UpdateOnError");
		updateOnError = (settingsTemp != null) ? UiComponent.parseBoolean(settingsTemp) : false;

		settingsTemp = getSetting("CopyFilesLater");
		copyFilesLater = (settingsTemp != null) ? UiComponent.parseBoolean(settingsTemp) : false;

		settingsTemp = getSetting("UpdateWhileRoaming");
		// Unlike the other flags, this one defaults to true when the setting is missing or empty.
		updateWhileRoaming = (settingsTemp != null && settingsTemp.length() > 0) ? UiComponent.parseBoolean(settingsTemp) : true;

		settingsTemp = getSetting("HeartbeatPushEnabled");
		heartbeatPushEnabled = (settingsTemp != null) ? UiComponent.parseBoolean(settingsTemp) : false;

		settingsTemp = getSetting("SupportArabic");
		TextRenderer.supportArabic = (settingsTemp != null) ? UiComponent.parseBoolean(settingsTemp) : false;

		defaultSyncCallback = getSetting("DefaultSyncCallback");

		heartbeatPushXml = getSetting("HeartbeatPushXML");

		copyFilesStartupXml = getSetting("CopyFilesStartupXML");
		
		imei = getImei("ImeiPropertyName");
	}
	
	/**
	 * Must run before launch, because it creates history, scriptEngine, updater and navRequest,
	 * all of which launch and handleRequest use. The "started" flag tells startApp that this has
	 * been done.
	 */
	public final void prepareLaunch() {
		homeUrl = main.getStartXml();
		idleUrl = main.getIdleStartXml();
		idleReturnXml = getSetting("IdleReturnXml");
		// An empty setting is turned into null so that goHome falls back to idleUrl.
		if (idleReturnXml.length() == 0) {
			idleReturnXml = null;
		}
		
		startupPath = main.getStartJs();
		if (startupPath == null || startupPath.length() <= 0) {
			startupPath = "/CA/startup.js";
		}
		
		navRequest = new ModuleCommand("navigator", "next", new Value[] { new Value(homeUrl) });
		
		busyDialogEnabled = showBusyDialog;
		
		history = new Stack();

		scriptEngine = ScriptEngine.getInstance();
		scriptEngine.listener = this;

		updater = new UpdateManager(this);

		ContentRequestHandler handler = new ContentRequestHandler();
		// A command returned by the content handler replaces the default "next to homeUrl" request
		// as the first navigation.
		ModuleCommand command = handler.open(this);
		if (command != null) {
			navRequest = command;
		}

		started = true;
	}

	public final void launch() {
		// Errors from storage set-up or the start-up script are swallowed so that launching goes
		// on.
		try {
			storage.initialize();

			if (storage.exists(startupPath)) {
				scriptEngine.runScriptFile(startupPath, null);
			}
		} catch (Throwable e) {
		}
		
		statsBuffer = new EventCounter();
		statsBuffer.initialize();
		logBuffer = new EventLogger();
		EventLogger.reset();

		try {
			// A missing record, or an empty array, ends in the catch and leaves flags at 0. Bit
			// 0x01 is cleared on every start.
			byte[] b = readBytes("flags");
			flags = b[0];
			flags &= ~0x01;
		} catch (Exception e) {
			flags = 0;
		}

		try {
			long updatedelay = getUpdateDelay();
			boolean pushFired = false;
			// A push alarm counts as fired when its saved time passed less than 10 s ago. For
			// example, pushTime = now - 4000 sets pushFired. An older alarm, such as now - 20000,
			// only shortens the first update delay to 5000 ms.
			if (heartbeatPushEnabled) {
				try {
					long pushTime = Long.parseLong(getSetting("push_alarm_time"));
					long now = System.currentTimeMillis();
					if (pushTime < now) {
						if (pushTime + 10000 > now) {
							pushFired = true;
						} else {
							updatedelay = 5000;
						}
					}
				} catch (NumberFormatException e) {
				}
			}

			// When an SMS push was handled, its script replaces the normal first page. Otherwise
			// the first matching case picks the start URL, in this order: sync-ask flag, fired
			// heartbeat, pending sync files, and then the idle URL. The idle URL is used only when
			// the backlight cannot be flashed and a particular platform property is present.
			if (!handleSmsPush()) {
				if ((flags & 0x02) != 0 && syncAskUrl != null) {
					navRequest.args[0] = new Value(syncAskUrl);
				} else if (pushFired && heartbeatPushXml.length() > 0) {
					navRequest.args[0] = new Value(heartbeatPushXml);
				} else if (hasSyncFiles() && copyFilesStartupXml.length() > 0) {
					navRequest.args[0] = new Value(copyFilesStartupXml);
				} else if(idleUrl != null && !Display.getDisplay(midlet).flashBacklight(10) && System.getProperty("com.sonyericsson.java.platform") != null) {
					navRequest.args[0] = new Value(idleUrl);
				}
				handleRequest(navRequest);
			}

			try {
				if (timer != null && updateTime > 0) {
					// A delay of zero or less means the update interval has already passed, so one
					// runs now; otherwise the first update waits for the rest of the interval.
					if (updatedelay <= 0) {
						scheduleNextUpdate();
					} else {
						pendingTask = new TimerTask() {
							public void run() {
								scheduleNextUpdate();
							}
						};
						timer.schedule(pendingTask, updatedelay);
					}
				}
			} catch (NullPointerException e) {
			} catch (NumberFormatException e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure during launch turns navRequest into "exit", so dismissing the error alert
			// closes the application.
			navRequest.name = "navigator";
			navRequest.method = "exit";
			showAlert(Strings.get("error"), e.getMessage(), null, AlertType.ERROR, null, navRequest);
		}
	}
	
	/**
	 * A null request only clears the busy state. "flushimagecache" is handled here because it
	 * needs no page work. Only a successful dispatch returns early. A caught failure falls through
	 * to resetNavigation, so navRequest becomes "back" for any later reuse.
	 */
	public final void handleRequest(ModuleCommand request) {
		try {
			if (request == null) {
				setBusy(false, null);
				return;
			} else if (request.name.equals("navigator")) {
				if (request.method.equals("flushimagecache")) {
					if (Storage.imageCache != null) {
						Storage.imageCache.clear();
					}
				} else {
					handleNavigator(request);
				}
			} else if (request.name.equals("contentserver")) {
				handleContentServer(request);
			}
			return;
		} catch (ScriptException exception) {
			// Kind 4 errors with no location are tagged with the URL of the page being handled.
			if (exception.info.where == null || exception.info.where.equals("")) {
				switch (exception.info.kind) {
				case 4:
					exception.info.where = currentUrl;
					break;
				}
			}
			reportError(exception.info);
		} catch (ScriptEngine.SyntaxException exception) {
			rendering = loadingPage = false;
			reportError(new ErrorInfo(exception.getMessage(), currentUrl, 4));
		} catch (IOException e) {
			e.printStackTrace();
		}
		resetNavigation();
	}
	

	private void resetNavigation() {
		busy = false;
		navRequest.name = "navigator";
		navRequest.method = "back";
	}

	/**
	 * Builds a handler by class name the first time it is requested and caches it in modules.
	 * Unknown names return null without caching, and reflection failures throw to findModule,
	 * which turns them into null.
	 */
	private CommandHandler createModule(String name) throws Exception {
		CommandHandler module = (CommandHandler) modules.get(name);
		if (module == null) {
			if ("device".equals(name)) {
				module = (CommandHandler) Class.forName("unnamed.DeviceCommandHandler").newInstance();
			} else if ("sync".equals(name)) {
				module = (CommandHandler) Class.forName("unnamed.SyncCommandHandler").newInstance();
			} else if ("channelmanager".equals(name)) {
				if (surfsyncVersion == 4) {
					module = (CommandHandler) Class.forName("unnamed.ChannelManager").newInstance();
				} else {
					module = (CommandHandler) Class.forName("unnamed.ChannelManager").newInstance();
				}
			} else if ("contactsmanager".equals(name)) {
				module = (CommandHandler) Class.forName("unnamed.ContactsManager").newInstance();
			} else if ("multimedia".equals(name)) {
				module = (CommandHandler) Class.forName("unnamed.MultimediaModule").newInstance();
			} else if ("qatest".equals(name)) {
				module = (CommandHandler) Class.forName("unnamed.QaScreenCommand").newInstance();
			} else if ("apploader".equals(name)) {
				module = (CommandHandler) Class.forName("unnamed.AppLoader").newInstance();
			} else if ("idlescreen".equals(name)) {
				module = (CommandHandler) Class.forName("al").newInstance();
			} else {
				return null;
			}
			registerModule(name, module);
		}
		return module;
	}

	public final synchronized void exitApp(boolean scheduleStartup) {
		if (scheduleStartup) {
			try {
				// The long literal keeps the ten-year offset (315,360,000,000 ms) in long
				// arithmetic. Heartbeat is then switched off, so a later scheduleNextUpdate call
				// does not register a nearer alarm.
				PushRegistry.registerAlarm(midlet.getClass().getName(), System.currentTimeMillis() + 1000l * 60 * 60 * 24 * 365 * 10);
			} catch (Exception e) {
			}
			heartbeatPushEnabled = false;
		}
		if (midlet != null) {
			main.shutdown();
		} else {
			cleanup();
		}
	}
	
	public final synchronized void cleanup() {
		// Pending sync files are copied before teardown, with the display hidden, unless the
		// permissions alert blocked file access.
		if (!permissionsPrompted && hasSyncFiles()) {
			hideDisplay();
			updater.doUpdateCopy(new ModuleCommand("contentserver", "doupdatecopy", null));
		}
		if (scriptEngine != null) {
			scriptEngine.stopAll();
		}
		if (pendingTask != null) {
			pendingTask.cancel();
		}
		String name;
		CommandHandler module;
		Enumeration e = modules.keys();
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			module = (CommandHandler) modules.get(name);
			module.destroy();
			modules.remove(name);
		}
		// log and skbufstat are not in modules; their destroy saves what they still hold.
		if (statsBuffer != null) {
			statsBuffer.destroy();
			logBuffer.destroy();
		}
		if (storage != null) {
			storage.close();
			storage.clearCache(true);
		}
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		instance = null;
	}

	private boolean hasSyncFiles() {
		if (storage != null && storage.exists("sync_files")) {
			return true;
		}
		return false;
	}
	
	public final boolean isDisplayShown() {
		Display display = Display.getDisplay(midlet);
		Displayable current = display.getCurrent();
		if (current != null && current.isShown()) {
			return true;
		}
		return false;
	}
	
	public final void hideDisplay() {
		displayEnabled = false;
		Display display = Display.getDisplay(midlet);
		display.setCurrent(null);
	}

	/**
	 * The delay is read from the first argument as a string of milliseconds and falls back to
	 * 60000 when it isn't numeric.
	 */
	private final void scheduleTimer(ModuleCommand request) {
		long milliseconds = 60000;
		try {
			milliseconds = Long.parseLong((String) request.args[0].objectValue);
		} catch (NumberFormatException e) {
		}
		
		TimerTask screenTimer = new TimerTask() {
			public void run() {
			}
		};
		timer.schedule(screenTimer, milliseconds);
	}
	
	private final void handleContentServer(ModuleCommand request) {
		if (request.method.equals("timer")) {
			scheduleTimer(request);
		} else if (request.method.equals("doupdate")) {
			updater.doUpdate(request);
		} else if (request.method.equals("doupdatecopy")) {
			updater.doUpdateCopy(request);
		} else if (request.method.equals("showresetalert")) {
			DialogManager.getInstance().show(Strings.get("alert_reset_text"), Strings.get("alert_title_text"), this, Strings.get("alert_reset_button"), Strings.get("alert_exit__button"));
			// On confirmation, storage is reset and the home page is loaded. A decline, or an
			// IOException while loading home, shuts the application down.
			if (DialogManager.getInstance().isConfirmed()) {
				storage.reset("");
				ModuleCommand navCommand = new ModuleCommand("navigator", "next", new Value[] { new Value(homeUrl) });
				try {
					handleNavigator(navCommand);
					return;
				} catch (IOException e) {
				}
			}
			main.shutdown();
		}
	}

	/**
	 * Handles page navigation. "next" loads and compiles a page, records history and runs its
	 * onload handler; "back" pops history; "refresh" reloads without recording; "exit" and
	 * "executefocused" act directly. Any other method only clears request.result.
	 */
	private final void handleNavigator(ModuleCommand request) throws IOException {
		if (request.method.equals("next")) {
			ScriptEngine.checkArgs(request.args, 1, 3, request);
			stopMultimedia();
			// A page that is still rendering blocks a new load; the request is dropped with only a
			// console warning.
			if (rendering) {
				System.out.println("WARNING: still rendering previous page");
				return;
			}
			storage.clearCache(false);
			// A third argument of "b" marks back or refresh navigation, which must not record
			// history. Otherwise the history is cut at any earlier entry for the current URL
			// before the push, so revisiting doesn't stack loops. For example, [A,B,C] with
			// current B becomes [A], then [A,B].
			if (request.args.length != 3 || !"b".equals(request.args[2].toString())) {
				String[] entry = new String[2];
				entry[0] = currentUrl; // may be null for initial page
				try {
					entry[1] = GameScreen.getInstance().getScreenPath();
				} catch (NullPointerException e) {
				}
				for (int i = history.size() - 1; i >= 0; i--) {
					String[] item = (String[]) history.elementAt(i);
					if (entry[0].equals(item[0])) {
						history.setSize(i);
						break;
					}
				}
				if (entry[0] != null) {
					history.push(entry); // save current url
				}
			}
			currentUrl = request.args[0].toString();
			String id = Storage.getProtocol(currentUrl);
			// Only URLs without a protocol prefix are normalized as storage paths.
			if (id.equals("")) {
				currentUrl = Storage.normalizePath(currentUrl);
			}
			Reader reader;
			try {
				rendering = true;
				loadingPage = true;
				reader = storage.openReader(currentUrl);
				if (reader == null) {
					ErrorInfo error = new ErrorInfo(currentUrl, "File cannot be opened", 5);
					// The failed URL is replaced by the previous page's URL; its history entry is
					// consumed.
					if (!history.isEmpty()) {
						currentUrl = ((String[]) history.pop())[0]; // restore page url
					}
					rendering = false;
					loadingPage = false;
					reportError(error);
					return;
				}
			} catch (IllegalArgumentException e) {
				rendering = false;
				loadingPage = false;
				return;
			} catch (IOException e) {
				navRequest.method = "back";
				e.printStackTrace();
				loadingPage = false;
				rendering = false;
				showAlert(Strings.get("error"), e.getMessage(), null, AlertType.ERROR, null, navRequest);
				return;
			}

			GameScreen.getInstance().stop();
			GameScreen.getInstance().init();

			byte[] buff = scriptEngine.compile(reader, currentUrl, true);
			reader.close();

			// A failed compile gives null, and the controller then falls back to loading homeUrl
			// through navRequest.
			if (buff != null) {
				GameScreen.getInstance().dispose();
				ScreenLoader.load(buff);
				// The optional second argument names a screen to focus once the page is loaded; it
				// is used by "back" to restore focus.
				if (request.args.length > 1 && request.args[1] != null) {
					UiElement screen = GameScreen.getInstance().getScreen(request.args[1].toString());
					if (screen != null) {
						screen.setProperty("focused", Value.TRUE);
					}
				}
				GameScreen.getInstance().start();
				rendering = false;
				showEvent(GameScreen.getInstance().rootPanel.onloadCommand);
			} else {
				navRequest.method = "next";
				navRequest.args = new Value[] { new Value(homeUrl) };
				loadingPage = false;
				rendering = false;
				handleRequest(navRequest);
				return;
			}
			loadingPage = false;
		} else if ("back".equals(request.method)) {
			ScriptEngine.checkArgs(request.args, 0, 1, request);
			if (history.isEmpty()) {
				return;
			}
			String[] url = null;
			int numurls = 1;
			if (request.args.length == 1) {
				try {
					numurls = Integer.parseInt(request.args[0].toString());
				} catch (NumberFormatException e) {
				}
			}
			// Pops up to numurls entries, and the last one popped is the target. For example, "2"
			// on [A,B,C] pops C and then B and goes to B. A non-numeric count means 1.
			for (int i = 0; i < numurls && history.size() > 0; i++) {
				url = (String[]) history.pop();
			}
			// The target is loaded with "b" so it isn't pushed again; if it is already the current
			// page, the screen is only restarted.
			if (url[0] != null && !currentUrl.equals(url[0])) {
				navRequest.method = "next";
				navRequest.args = new Value[] { new Value(url[0]), new Value(url[1]), new Value("b") };
				handleRequest(navRequest);
			} else {
				GameScreen.getInstance().start();
			}
		} else if ("refresh".equals(request.method)) {
			// Reloads the current URL with no screen to focus and the "b" marker, so history is
			// left as it is.
			handleRequest(new ModuleCommand("navigator", "next", new Value[] { new Value(currentUrl), null, new Value("b") }));
		} else if ("exit".equals(request.method)) {
			ScriptEngine.checkArgs(request.args, 0, 1, request);
			stopMultimedia();
			boolean scheduleStart = false;
			if (request.args != null && request.args.length > 0) {
				scheduleStart = request.args[0].toBoolean();
			}
			exitApp(scheduleStart);
		} else if ("executefocused".equals(request.method)) {
			UiComponent screen = GameScreen.getInstance().getFocusedComponent();
			if (screen != null && screen.clickAction != null) {
				scriptEngine.runHandler(screen.clickAction.parsedOnClick, screen.clickAction.onClick, screen);
			}
		} else {
			request.result = null;
		}
	}

	private final void stopMultimedia() {
		// The multimedia handler is destroyed but stays registered in modules.
		CommandHandler module = (CommandHandler) modules.get("multimedia");
		if (module != null) {
			module.destroy();
		}
		scriptEngine.stopAll();
	}

	public static void setMultimediaMuted(boolean silent) {
		MultimediaModule module = (MultimediaModule) modules.get("multimedia");
		if (module != null) {
			module.setResumed(silent);
		}
	}

	private void showEvent(MenuCommand event) {
		if (event != null) {
			scriptEngine.runHandler(event.parsedOnClick, event.onClick, event.owner);
		}
	}

	public final void showCurrentPage() {
		if (Main.running) {
			Display display = Display.getDisplay(midlet);
			// Setting the screen again while it is current hides it, and a hidden screen drops keys.
			if (display.getCurrent() != GameScreen.getInstance()) {
				display.setCurrent(GameScreen.getInstance());
			}
		}
	}

	/**
	 * Clearing the busy state also sets bits 0xe in the screen's dirtyFlags when the busy dialog
	 * is enabled.
	 */
	public final synchronized void setBusy(boolean b, String reason) {
		if (b) {
			busy = b;
			busyReason = reason;
		} else {
			busy = false;
			busyReason = null;
			if (busyDialogEnabled) {
				GameScreen.getInstance().dirtyFlags |= 0xe;
			}
		}
	}

	/**
	 * Event 118 and event 124 run a menu command's handler, 119 runs the root panel's onresize
	 * script, and 123 reports the ErrorInfo passed as data. Other codes are ignored.
	 */
	public final void handleEvent(UiComponent target, byte eventType, Object data) {
		switch (eventType) {
		case 118:
		case 124:
			{
				ParseNode style = ((MenuCommand) data).parsedOnClick;
				scriptEngine.runHandler(style, ((MenuCommand) data).onClick, ((MenuCommand) data).owner);
				return;
			}
		case 119:
			try {
				String code = GameScreen.getInstance().rootPanel.onresizeCode;
				ParseNode node = GameScreen.getInstance().rootPanel.onresizeScript;
				// An onresize script runs only when both its source and its parsed node are
				// present; any exception it throws is swallowed.
				if (!code.equals("") && node != null) {
					scriptEngine.runScript(node, code);
				}
				return;
			} catch (Exception e) {
				return;
			}
		case 123:
			reportError((ErrorInfo) data);
			break;
		}
	}

	/**
	 * Errors go to the script function errorCallback when it exists. Otherwise, with updateOnError
	 * set, any kind except 2 shows the critical-error update dialog.
	 */
	public final void reportError(ErrorInfo info) {
		if (!reportingError) {
			// Error occured while reporting another error
			return;
		}
		if (scriptEngine.hasFunction("errorCallback")) {
			Value[] params = new Value[3];
			params[0] = new Value(info.message);
			params[1] = new Value(info.where);
			params[2] = new Value(info.kind);
			// The flag is cleared while the callback runs, so an error inside errorCallback
			// returns early instead of recursing.
			reportingError = false;
			scriptEngine.callFunction("errorCallback", params);
			reportingError = true;
		} else if (updateOnError && info.kind != 2) {
			try {
				showCriticalErrorDialog();
			} catch (IOException e) {
			}
		}
	}

	public final boolean updateProgress(int event, int modifier, int code, int charCode) {
		return fireNamedCallback(event, modifier, code, charCode, alertCallback);
	}

	/**
	 * Returns true whenever a name is given, even when the script doesn't define that function,
	 * and false only for a null name.
	 */
	public final boolean fireNamedCallback(int event, int modifier, int code, int charCode, String name) {
		if (name != null) {
			if (scriptEngine.hasFunction(name)) {
				Value[] args = new Value[4];
				args[0] = new Value(event);
				args[1] = new Value(modifier);
				args[2] = new Value(code);
				args[3] = new Value(charCode);
				scriptEngine.callFunction(name, args);
			}
			return true;
		}
		return false;
	}

	private static synchronized void registerModule(String name, CommandHandler module) {
		if (module == null || name == null) {
			return;
		}
		modules.put(name, module);
	}

	public static synchronized void unregisterModule(String name) {
		modules.remove(name);
	}

	private void showAlert(String title, String message, Image icon, AlertType type, String callback, final ModuleCommand request) {
		Alert alert = new Alert(title, message, icon, type);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(Alert.DISMISS_COMMAND);
		final String callbackFunction = callback;
		// Dismissing the alert wakes threads waiting on this listener. It then runs the callback
		// script if there is one, or re-runs the request if there is one, or shows the screen
		// otherwise.
		alert.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable d) {
				if (command == Alert.DISMISS_COMMAND) {
					synchronized (this) {
						this.notifyAll();
					}
					if (callbackFunction != null) { // use "callback" parameter
													// value
						scriptEngine.runScript(callbackFunction);
					} else if (request != null) { // reuse failed request
						handleRequest(request);
					} else {
						ScreenLoader.show();
					}
					if (d == null) {
						exitApp(false);
					}
				}
			}
		});
		if (displayEnabled) {
			Display display = Display.getDisplay(midlet);
			display.setCurrent(alert);
		}
	}

	/**
	 * Returns true once the first "sms" push connection has been opened and its message read
	 * without an exception; any failure there returns false. Non-SMS connections are ignored.
	 */
	private boolean handleSmsPush() {
		String[] urls = PushRegistry.listConnections(true);
		if (urls == null || urls.length == 0) {
			return false;
		}
		for (int i = 0; i < urls.length; i++) {
			if (urls[i].toLowerCase().startsWith("sms")) {
				MessageConnection connection = null;
				try {
					try {
						connection = (MessageConnection) Connector.open(urls[i]);
					} catch (Exception e) {
					}
					readSms(connection);
					connection.close();
				} catch (Exception e) {
					return false;
				} finally {
					if (connection != null) {
						try {
							connection.close();
						} catch (Exception e) {
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	private void readSms(MessageConnection connection) throws IOException {
		Message message = connection.receive();
		if (message instanceof TextMessage) {
			// The SMS text is parsed and run as a script handler, just like a menu command.
			MenuCommand event = new MenuCommand(Strings.get("incoming_SMS"), Command.ITEM, 1, ScriptEngine.parse(((TextMessage) message).getPayloadText()), ((TextMessage) message).getPayloadText(), null);
			showEvent(event);
		}
	}

	/**
	 * A missing or non-numeric last_updated returns 5000 ms. Otherwise the result is the time left
	 * until the next update. For example, last = 1,000,000, updateTime = 3,600,000 and now =
	 * 2,000,000 give 2,600,000; a result below zero means an update is overdue.
	 */
	private long getUpdateDelay() {
		long lastupdate = 0;
		try {
			lastupdate = Long.parseLong(getSetting("last_updated"));
		} catch (NumberFormatException e) {
			return 5000;
		}
		return lastupdate + updateTime - System.currentTimeMillis();
	}

	public final boolean scheduleNextUpdate() {
		// Saving now as last_updated first makes the next delay equal to about updateTime.
		saveBytes("last_updated", Long.toString(System.currentTimeMillis()).getBytes());
		
		long updateDelay = getUpdateDelay();
		long alarmTime = updateDelay + System.currentTimeMillis();

		// Each run schedules the next one, so updates repeat until cleanup cancels pendingTask. A
		// negative delay returns false before any push alarm or update is queued.
		pendingTask = new TimerTask() {
			public void run() {
				scheduleNextUpdate();
			}
		};
		try {
			timer.schedule(pendingTask, updateDelay);
		} catch (IllegalArgumentException e) {
			// can be thrown if delay is negative
			return false;
		}
		if (heartbeatPushEnabled) {
			try {
				PushRegistry.registerAlarm(midlet.getClass().getName(), alarmTime);
				saveBytes("push_alarm_time", Long.toString(alarmTime).getBytes());
			} catch (Exception e) {
			}
		}

		boolean needsUpdate = true;
		if (!updateWhileRoaming && DeviceCommandHandler.isRoaming()) {
			needsUpdate = false;
		}

		// An update is queued only when it is not skipped for roaming and no update is already
		// running.
		if (needsUpdate && !UpdateManager.isUpdating()) {
			updater.enqueue(updateRequest);
		}
		return true;
	}

	public final String getServerUrl() {
		return getSetting("SKServer") + getSetting("SKServlet");
	}

	public final String getSegment() {
		return getSetting("SurfSyncSegment");
	}

	/**
	 * "log" and "skbufstat" map to the controller's own buffers, and other names go through
	 * createModule. Any throwable, including a failed class load, gives null.
	 */
	public final CommandHandler findModule(String name) {
		try {
			CommandHandler module = null;
			if ("log".equals(name)) {
				module = logBuffer;
			} else if ("skbufstat".equals(name)) {
				module = statsBuffer;
			} else {
				module = createModule(name);
			}
			return module;
		} catch (Throwable e) {
			return null;
		}
	}

	private void showCriticalErrorDialog() throws IOException {
		ModuleCommand log = null;

		String title = Strings.get("alert_title_text");

		log = new ModuleCommand("log", "write", new Value[] { new Value(0xff00), new Value("critical error, attempting sync") });
		logBuffer.dispatch(log, this);

		// The second button goes back after user interaction and exits before any interaction;
		// confirming either dialog starts a sync.
		if (GameScreen.interacted) {
			String message = Strings.get("alert_update_text");
			DialogManager.getInstance().show(message, title, this, Strings.get("alert_update_button"), Strings.get("alert_back_button"));
			if (DialogManager.getInstance().isConfirmed()) {
				startSync();
			} else {
				handleNavigator(new ModuleCommand("navigator", "back", new Value[] {}));
			}
		} else {
			String message = Strings.get("alert_update_text");
			DialogManager.getInstance().show(message, title, this, Strings.get("alert_update_button"), Strings.get("alert_exit__button"));
			if (DialogManager.getInstance().isConfirmed()) {
				startSync();
			} else {
				main.shutdown();
			}
		}
	}

	private void startSync() {
		ProgressScreen screen = new ProgressScreen(this);
		// Creates and registers the sync module before its command is queued.
		findModule("sync");
		ModuleCommand command = new ModuleCommand("sync", "dosync", new Value[] {});
		command.callback = screen;
		command.prev = new ModuleCommand("navigator", "next", new Value[] { new Value(homeUrl) });
		command.next = new ModuleCommand("contentserver", "showresetalert", new Value[] {});
		updater.enqueue(command);
		screen.show();
	}

	private void showPermissionsAlert() {
		String message = midlet.getAppProperty("PermissionsPrompt");
		if (message == null) {
			message = Strings.get("permissions_text");
		}
		String title = midlet.getAppProperty("PermissionsTitle");
		if (title == null) {
			title = Strings.get("permissions_title");
		}
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(Alert.DISMISS_COMMAND);
		alert.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable d) {
				if (Alert.DISMISS_COMMAND.equals(command)) {
					main.shutdown();
				}
			}
		});
		Display.getDisplay(midlet).setCurrent(alert);
	}

	public final byte[] readBytes(String name) {
		return storage.readRecord(name);
	}

	public final void saveBytes(String name, byte[] value) {
		storage.writeRecord(name, value);
	}

	/**
	 * When ImeiPropertyName names a system property, only its digits are kept: "35-1234" becomes
	 * "351234". A missing value gives "". Without that setting, the "imei" application property is
	 * returned as it stands.
	 */
	private String getImei(String propertyName) {
		StringBuffer sb = new StringBuffer();
		String imeiProperty = midlet.getAppProperty(propertyName);
		String imei;
		if (imeiProperty != null) {
			imei = System.getProperty(imeiProperty);
			if (imei == null) {
				return "";
			}
			// keep only the digits
			for (int i = 0; i < imei.length(); i++) {
				char c = imei.charAt(i);
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		else {
			imei = midlet.getAppProperty("imei");
		}

		if (imei != null) {
			return imei;
		} else {
			return "";
		}
	}

	/**
	 * Looks in the record store first, then the application properties, and finally returns "".
	 * Any read failure, including a null record, takes the fallback, so the result is never null.
	 */
	public final String getSetting(String key) {
		try {
			byte[] value = storage.readRecord(key);
			return new String(value);
		} catch (Exception e) {
			String name = midlet.getAppProperty(key);
			return name != null ? name : "";
		}
	}

	public final void startApp() {
		// the permissions alert shown at creation stays until it is dismissed
		if(displayEnabled && !permissionsPrompted) {
			Display display = Display.getDisplay(midlet);
			display.setCurrent(loadingCanvas);
		}
		// The first call runs set-up and launch off the event thread and shuts down on failure;
		// later calls only unmute multimedia and show the current page again.
		new Thread() {
			public void run() {
				if (!started) {
					try {
						prepareLaunch();
						if (!permissionsPrompted) {
							launch();
						}
					} catch (Exception e) {
						e.printStackTrace();
						main.shutdown();
					}
				} else {
					setMultimediaMuted(true);
					showCurrentPage();
				}
			}
		}.start();
	}

	public final void setFullScreen(boolean f) {
		fullScreen = f;
		GameScreen.getInstance().setFullScreenMode(f);
	}
	
	public final void goHome() {
		// idleReturnXml overrides idleUrl. History is cleared first, so "back" from the home page
		// has nothing to pop.
		String home = idleUrl;
		if (idleReturnXml != null) {
			home = idleReturnXml;
		}
		history.removeAllElements();
		navRequest = new ModuleCommand("navigator", "next", new Value[] { new Value(home) });
		handleRequest(navRequest);
	}
}
