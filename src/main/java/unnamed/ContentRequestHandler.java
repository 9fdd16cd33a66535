package unnamed;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;

public final class ContentRequestHandler implements RequestListener {

  private ModuleCommand pendingCommand;
  private AppController controller;
  private boolean ready;

  public final ModuleCommand open(AppController controller) {
    ready = false;
    pendingCommand = null;
    this.controller = controller;
    try {
      ContentHandlerServer server = Registry.getServer(AppController.appClassName);
      invocationRequestNotify(server);
      server.setListener(this);
    }
    catch (ContentHandlerException e) {
      System.out.println("Warning: content handler could not be opened");
    }
    // ready is set even when the server could not be opened, so later notifications dispatch
    // directly.
    ready = true;
    return pendingCommand;
  }

  public final void invocationRequestNotify(ContentHandlerServer server) {
    // Without a controller, no request is fetched or finished.
    if (controller==null) return;
    Invocation invocation = server.getRequest(false);
    if (invocation == null) return;
    String url = invocation.getURL();
    if (url!=null)
      {
	if (url.startsWith("sk://"))
	  {
	    url = url.substring(5);
	    pendingCommand = new ModuleCommand("navigator", "next", new Value[] { new Value(url) });
	    if (ready)
	      controller.handleRequest(pendingCommand);
	  }
	else if (url.equals("skidle://START"))
	  {
	    // a start request needs no further handling
	  }
	else if (url.equals("skidle://STOP"))
	  {
	    // The STOP request is completed after exitApp returns, because finish runs after this
	    // branch.
	    controller.exitApp(true);
	  }
	else if (url.startsWith("skidle://")&&controller.main.isForeground())
	  {
	    url = url.substring(9);
	    pendingCommand = new ModuleCommand("navigator", "next", new Value[] { new Value(url) });
	    if (ready)
	      controller.handleRequest(pendingCommand);
	  }
      }
    // completes the request with status OK
    server.finish(invocation, Invocation.OK);
  }

}
