/*
 * Routes sync script commands by method name to the app's updater or storage, after checking the
 * argument count for each method. Query methods put a TRUE or FALSE Value in command.result. An
 * unknown method name sets the result to null.
 */
package unnamed;

public final class SyncCommandHandler implements CommandHandler
{
    public final void dispatch(ModuleCommand command, AppController app) {
        if (command.method.equals("dosync")) {
            ScriptEngine.checkArgs(command.args, 0, 2, command);
            app.updater.sync(command);
            return;
        }
        else if (command.method.equals("grabpackage")) {
            String packageUrl;
            ScriptEngine.checkArgs(command.args, 1, 2, command);

            if (command.args.length == 0) {
                throw new ScriptException(new ErrorInfo("grabpackage",
                        "No URL provided for package grab",
                        3));
            }

            packageUrl = command.args[0].toString();

            // The optional second argument is stored as the app's alert callback before the
            // download starts.
            if ((command.args != null) && (command.args.length > 1)) {
                app.alertCallback = command.args[1].toString();
            }

            app.updater.download(packageUrl, command.next);
            return;
        }
        else if (command.method.equals("additem")) {
            ScriptEngine.checkArgs(command.args, 2, 2, command);
            // Takes a name and an integer and queues them on the updater; "send" later flushes the
            // queue with a callback name.
            app.updater.enqueue(command.args[0].toString(),
                command.args[1].toInt());
            return;
        }
        else if (command.method.equals("send")) {
            ScriptEngine.checkArgs(command.args, 1, 1, command);
            app.alertCallback = command.args[0].toString();
            app.updater.flush();
            return;
        }
        else if (command.method.equals("reset") || command.method.equals("stopsync")) {
            // cancel syncs
            ScriptEngine.checkArgs(command.args, 0, 0, command);
            // Cancelling clears the callback on the updater's owner and sets its stopped flag,
            // without waiting for work in progress.
            app.updater.owner.alertCallback = null;
            app.updater.stopped = true;
            return;
        }
        else if (command.method.equals("isupdating")) {
            ScriptEngine.checkArgs(command.args, 0, 0, command);
            command.result = UpdateManager.isUpdating() ? Value.TRUE
                                                            : Value.FALSE;
            return;
        }
        else if (command.method.equals("iscontentready")) {
            ScriptEngine.checkArgs(command.args, 0, 0, command);
            // Content counts as ready exactly when storage holds an entry named "sync_files".
            command.result = AppController.instance.storage.exists("sync_files") 
                                                            ? Value.TRUE
                                                            : Value.FALSE;
            return;
        }
        else if (command.method.equals("copyfiles")) {
            ScriptEngine.checkArgs(command.args, 0, 1, command);
            app.updater.doUpdateCopy(command);
            return;
        }

        command.result = null;
    }
    
    public void destroy() {
    }
}
