package unnamed;

/**
 * CommandHandler implementation for softkey commands
 */
public final class SoftKeyHandler implements CommandHandler
{
	public final void dispatch(ModuleCommand mc, AppController app)
	{
		GameScreen.getInstance();

		// there's only two commands related to the setting of the softkeys
		if("setsoftkey".equals(mc.method))
		{
			return;
		}
		else if("clearsoftkey".equals(mc.method))
		{
			return;
		}
		mc.result = null;
	}

	public final void destroy()
	{
	}
}
