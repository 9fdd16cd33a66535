package unnamed;

/**
 * Interface that should be implemented by module classes.
 */
public interface CommandHandler {

    /**
     * Method that should do cleanup work.
     */
    public void destroy();

    /**
     * Dispatches a command to the module.
     * @param cmd the command to handle
     * @param instance the app controller
     */
    public void dispatch(ModuleCommand cmd, AppController instance);
}
