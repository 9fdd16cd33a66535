package unnamed;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.NoSuchApplicationException;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;
import javax.microedition.io.PushRegistry;

/**
 * A CommandHandler implementation for application loading
 */
public final class AppLoader implements CommandHandler, Runnable, ResponseListener
{
	private AppController host;

	private long pushDelay;

	private ApplicationManager manager = ApplicationManager.getApplicationManager();

	public final void dispatch(final ModuleCommand mc, AppController app)
	{
		host = app;

		String method = mc.method;
		
			//method for listing all installed applications
			if("listapplications".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 0, 0, mc);
				mc.result = listApplications();
			}
			//application running
			else if("isrunning".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 1, mc);
				if(mc.args.length>0 && mc.args[0].objectValue instanceof Node)
					mc.result = isApplicationRunning( (Node) mc.args[0].objectValue );
				else
					throw new ScriptException( new ErrorInfo("Error: wrong number of parameters in isrunning", "apploader.isrunning", 3) );
			}
			//method for determining if a specific application can be installed/launched/closed, etc...
			else if("capabilities".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 0, 0, mc);
				//report all capability flags
				mc.result = new Value(1023);
			}
			//application installation
			else if ("installapplication".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 2, 3, mc);
				
				String jarUrl = null;
				if(mc.args.length>2) //no need to check for zero , a valid iput already checked
					jarUrl = mc.args[2].toString();
				installApplication( mc.args[1].toString(), mc.args[0].toString(), jarUrl);
			}
			//application uninstallation
			else if("uninstallapplication".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 2, 2, mc);
				if(mc.args.length>1 && mc.args[1].objectValue instanceof Node)
					uninstallApplication( mc.args[0].toString(), (Node)mc.args[1].objectValue );
				else
					throw new ScriptException( new ErrorInfo("Error: wrong number of parameters in uninstallapplication", "apploader.uninstallapplication", 3) );
			}
			//application launching
			else if("launchapplication".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 1, mc);
				if(mc.args.length>0 && mc.args[0].objectValue instanceof Node)
					mc.result = launchApplication( (Node) mc.args[0].objectValue );
				else
					throw new ScriptException( new ErrorInfo("Error: no application object specified for launchapplication", "apploader.launchapplication", 3) );
			}
			//application closing
			else if("closeapplication".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 1, mc);
				if(mc.args.length>0 && mc.args[0].objectValue instanceof Node)
					mc.result = closeApplication( (Node) mc.args[0].objectValue );
				else
					throw new ScriptException( new ErrorInfo("Error: no application object specified for closeapplication", "apploader.closeapplication", 3) );
			}
			//apllication registry intent invocation
			else if("opendocument".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 1, mc);
				if(mc.args.length>0)
					mc.result = invokeUrl( mc.args[0].toString() ) ? Value.TRUE : Value.FALSE;
				else
					throw new ScriptException( new ErrorInfo("Error: no document URI specified for opendocument", "apploader.opendocument", 3) );
			}
			//apllication registry intent invocation
			else if("launchbymimetype".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 1, mc);
				if(mc.args.length>0)
					mc.result = invokeMimeType( mc.args[0].toString() ) ? Value.TRUE : Value.FALSE;
				else
					throw new ScriptException( new ErrorInfo("Error: no mime type specified for launchbymimetype", "apploader.launchbymimetype", 3) );
			}
			//alarm push for a future run of the application
			else if("registerpush".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 1, mc);
				pushDelay = Long.parseLong(mc.args[0].toString());
				new Thread(this).start();
			}
			//application checking for installed application
			else if("applicationexists".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 1, mc);
				if(mc.args.length>0 && mc.args[0].objectValue instanceof Node)
					mc.result = applicationExists( (Node) mc.args[0].objectValue );
				else
					throw new ScriptException( new ErrorInfo("Error: no application object specified for applicationexists", "apploader.applicationexists", 3 ) );
			}
			//opening a URL through a platform request
			else if("openpage".equals(method))
			{
				ScriptEngine.checkArgs(mc.args, 1, 3, mc);
				if(mc.args.length>0)
				{
					String url = mc.args[0].toString();
					try
					{
						host.setBusy(true, Strings.get("loading") );
						boolean exit = host.midlet.platformRequest(url);
						host.setBusy(false, null);
						
						if(mc.args.length>1)
							host.scriptEngine.runScript(mc.args[1].toString());
						if(exit)
							host.exitApp(false);
							
						mc.result = Value.TRUE;
					}
					catch(Exception e)
					{
						host.setBusy(false, null);
						if(mc.args.length==3)
							host.scriptEngine.runScript(mc.args[2].toString());							
						mc.result = Value.FALSE;
					}
				}
				else
					throw new ScriptException( new ErrorInfo("No URL specified for openpage", "apploader.openpage", 3) );
			}
			else
				mc.result = null;
	}

	/**
	 * Does nothing
	 */
	public final void destroy()
	{
	}	
	
	// MIDlet invocation
	
	/**
	* Invokes an application event given the parameters
	*/
	private boolean invokeRegistry(String uid, String action, String uri, String type)
	{
		return invokeIntent(uid, action, uri, type, host, null);
	}
	/**
	 * Handles the issuing of an intent
	 */
	public static boolean invokeIntent(String uid, String action, String uri, String type, AppController app, ResponseListener listener)
	{
		try
		{
			Registry reg = Registry.getRegistry(AppController.appClassName);
			if( listener!=null )
			{
				//set the listener object and enable response
				reg.setListener(listener);
			}
			
			Invocation invoc = new Invocation();
			if(uid!=null) invoc.setID(uid);//optional
			if(action!=null) invoc.setAction(action); //optional
			if(uri!=null) invoc.setURL(uri);
			if(type!=null) invoc.setType(type);
			invoc.setResponseRequired( (listener!=null) );
				
			boolean result = reg.invoke(invoc);
			
			if(result)
			{
				if( app.main.isForeground() )
					app.goHome();
				else
					app.exitApp(false);
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	* Invokes an activity that can handle the Url
	*/
	private boolean invokeUrl(String url)
	{
		return invokeRegistry(null, null, url, null);
	}

	/**
	* Invokes an activity that can open a file with the specified mime type
	*/
	private boolean invokeMimeType(String type)
	{
			return invokeRegistry(null, null, null, type);
	}
    
	/**
	 * Invocation response handler
	 */
	public final void invocationResponseNotify(Registry reg)
	{
		host.showCurrentPage();
	}

	/**
	* Sends the results of an operation to the named script callback
	*/
	void notifyProgress(String callback, int status, int progress)
	{
		if (callback!=null)
		{
			Value[] args = new Value[2];
			args[0] = new Value(status);
			args[1] = new Value(progress);
			host.scriptEngine.callFunction(callback, args);
		}
	}

	/**
	* Installs an application from a specified JAD and JAR file
	*/
	private void installApplication(String id, String jadUrl, String jarUrl)
	{
		//install from the paths
		try
		{
			//actual work is done in a thread (since it is a blocking operation)
			InstallTask installer = new InstallTask(this, manager, id, jadUrl, jarUrl);
			installer.start();
		}
		catch (RuntimeException rex)
		{
		}
	}

	private Value listApplications()
	{
		//build the data structure for the applications array
		Value apps = Value.newArray(0);
		int appID = 0;
        
		try
		{
			Application[] list = manager.getApplications();
			for (int j=0;j<list.length;j++)
			{
				try
				{
					final Application application = list[j];
					//add the elements to the application object created
					Node appObject = null;
					//the icon is only extracted when it is requested
					appObject = new PropertyBag()
					{
						public String iconPath = null;
						public Application app;
						
						{ app = application; }
						
						public final Value getProperty(String field)
						{
							if("icon".equals(field))
							{
								if(iconPath==null)
									iconPath = resolveIcon();
								return (iconPath!=null) ? new Value(iconPath) : Value.UNDEFINED;
							}
							return super.getProperty(field);
						}
						
						private String resolveIcon()
						{
							String icName = app.getProperty("MIDlet-Icon");
							if(icName==null)
								return null;
							
							String ext = "";
							int i = icName.lastIndexOf('.');
							if(i>-1)
								ext = icName.substring(i);
								
							try
							{
								//copy the icon into the storage
								String midletIcon = "CA/var/tmpicns/" + app.getSuiteName() + app.getVendor() + ext;
								InputStream midletIconInput = app.getResourceAsStream(icName);
								AppController.instance.storage.store(midletIcon, midletIconInput, -1, -1);
								return "/" + midletIcon;
							} 
							catch(IOException e) 
							{
							}
							return null;
						}
					};
					appObject.setProperty("name", new Value( application.getSuiteName() ) );
					appObject.setProperty("isMidlet", Value.TRUE);
					appObject.setProperty("vendor", new Value( application.getVendor() ) );
					appObject.setProperty("classname", new Value( application.getEntryPoints()[0].className ) );
					//..and store them into the array
					apps.setElement(new Value(appID++), new Value(appObject) );
				}
				catch (NoSuchApplicationException nae) 
				{
				}
			}
		}
		catch (IllegalStateException ise)
		{
		}
		return apps;
	}

	/**
	* Launches an application with the specified application object
	*/
	private Value launchApplication(Node app)
	{
		boolean success = false;
		//special check for midlets
		if( app.getProperty("isMidlet").toBoolean() )
		{
			success = controlApplication( app.getProperty("classname").toString(),
										  app.getProperty("vendor").toString(),
										  app.getProperty("name").toString(),
										  false);
		}
		if(!success)
		{
			success = invokeRegistry( app.getProperty("uid").toString(), 
									  app.getProperty("arguments").toString(), 
									  app.getProperty("uri").toString(), 
									  app.getProperty("type").toString() 
				);
		}
		return success ? Value.TRUE : Value.FALSE;
	}
	
	/**
	* Checks if a application with the specified name exists
	*/
	private Value applicationExists(Node app)
	{
		String name = app.getProperty("name").toString();
		String vendor = app.getProperty("vendor").toString();
		Application application = null;
		boolean success = false;
		try
		{
			name = app.getProperty("name").toString();
			vendor = app.getProperty("vendor").toString();
			if((application = manager.getApplication(name, vendor)) != null)
				success = true;
		}
		catch (NoSuchApplicationException ex)
		{
			success = false;
		}
		return success ? Value.TRUE : Value.FALSE;
	}

	/**
	* Uninstalls an application given a specific application identifier
	*/
	private void uninstallApplication(String id, Node app)
	{
		try
		{
			//actual work is done in a thread(a blocking operation)
			UninstallTask uninstaller = new UninstallTask(this, manager, id, app);
			uninstaller.start();
		}
		catch (Exception suex)
		{
			notifyProgress(id, -1, 0);
		}
	}

	/**
	* Checks if an application given an specific identifier is running
	*/
	private Value isApplicationRunning(Node app)
	{
		boolean running = false;
		String name = app.getProperty("name").toString();
		try
		{
			String vendor = app.getProperty("vendor").toString();
			Application application = manager.getApplication(name, vendor);
			running = application.isStarted();
		}
		catch (NoSuchApplicationException ex)
		{
			running = false;
		}
		return running ? Value.TRUE : Value.FALSE;
	}

	/**
	* Closes an application given an specific identifier
	*/
	private Value closeApplication(Node app)
	{
		String name = app.getProperty("name").toString();
		boolean success = controlApplication(
								app.getProperty("classname").toString(),
								app.getProperty("vendor").toString(),
								name,
								true);
		return success ? Value.TRUE : Value.FALSE;
	}


	/**
	* Controls an application given an specific identifier, start or stop
	*/
	private boolean controlApplication(String classname, String vendor, String name, boolean toStop)
	{
		Application application = null;
		try
		{
			if (vendor != null)
				application = manager.getApplication(name, vendor);
			else
				application = findApplicationBySuite(name);
			if(toStop)
				application.stop();
			else
			{
				if(classname==null)
					application.start();
				else
					application.start(classname);
			}
				
			return true;
		}
		catch (NoSuchApplicationException ex)
		{
		}
		catch (NullPointerException e)
		{
		}
		return false;
	}


	/**
	* Finds an application given the assigned name of the suite
	*/
	private static Application findApplicationBySuite(String suite)
	{
		ApplicationManager manager = ApplicationManager.getApplicationManager();
		try
		{
			Application[] list = manager.getApplications();
			Application app = null;
			for (int j=0;j<list.length;j++)
			{
				try
				{
					app = list[j];
					if( suite.equals(app.getSuiteName()) )
						return app;
				}
				catch (NoSuchApplicationException ex)
				{
				}
			}
		}
		catch (IllegalStateException ie)
		{
		}
		return null;
	}
	
	/**
	 * Registry push for automatic background launch
	 */	
	public final void run()
	{
		String classToRun = AppController.appClassName;

		try
		{
			PushRegistry.registerAlarm(classToRun, System.currentTimeMillis() + pushDelay );
			host.exitApp(false);
		}
		catch(Exception e) 
		{
		}	
	}

}
