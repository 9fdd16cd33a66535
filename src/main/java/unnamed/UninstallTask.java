package unnamed;

import com.sonyericsson.ams.ApplicationManager;

/**
 * A task for uninstalling applications in the background
 */
public final class UninstallTask extends Thread
{
	private final AppLoader owner;

	private ApplicationManager manager;
	private Node app;
	private String callbackId;

	public UninstallTask(AppLoader o, ApplicationManager m, String id, Node ap)
	{
		owner = o;
		app = null;
		manager = m;
		callbackId = id;
		app = ap;
	}

	// MIDlet uninstallation

	/**
	* Run by a thread to uninstall the application and notify the uninstaller
	* object when accomplished/failed
	*/
	public void run()
	{
		try
		{
			owner.notifyProgress(callbackId, 0, 0);
			manager.deleteApplication(app.getProperty("name").toString(), app.getProperty("vendor").toString());
			owner.notifyProgress(callbackId, 2, 100);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			owner.notifyProgress(callbackId, -1, 0);
		}
	}
}
