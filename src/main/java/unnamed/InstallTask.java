package unnamed;

import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.InvalidDescriptorException;
import com.sonyericsson.ams.InvalidResourceException;

import java.io.IOException;

/**
 * An object for handling the installation process in background
 */
public final class InstallTask extends Thread
{
	private final AppLoader owner;

	private ApplicationManager manager;
	private String callbackId;
	private String jadUrl, jarUrl;

	public InstallTask(AppLoader o, ApplicationManager m, String id, String jad, String jar)
	{
		owner = o;
		manager = m;
		callbackId = id;
		jadUrl = AppController.instance.storage.resolve(jad);
		jarUrl = AppController.instance.storage.resolve(jar);
	}

	/**
	* Run by a thread to install the application and notify the installer
	* object when accomplished/failed
	*/
	public void run()
	{
		try
		{
			owner.notifyProgress(callbackId, 0, 0);

			// call the install method of the ApplicationManager class to install the application
			manager.installApplication(jadUrl, jarUrl, true);
			owner.notifyProgress(callbackId, 2, 100);
			return;
		}
		catch (InvalidDescriptorException ide)
		{
			System.out.println("Invalid JAD file " + jadUrl + " when trying to install MIDlet");
			owner.notifyProgress(callbackId, -1, 0);
		}
		catch (InvalidResourceException ire)
		{
			System.out.println("Invalid JAR file " + jarUrl + " when trying to install MIDlet");
			owner.notifyProgress(callbackId, -1, 0);
		}
		catch (IOException ioe)
		{
			// Something went wrong
			ioe.printStackTrace();
			owner.notifyProgress(callbackId, -2, 0);
		}
	}
}
