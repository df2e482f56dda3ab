/*
 * Builds an SSOProvider by reflection from a fully qualified class name through that class's
 * public no-argument constructor, logging each failure and rethrowing it wrapped in a
 * GeneralException.
 */
package branobex.plugin.launcher;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.plugin.launcher.interfaces.SSOProvider;
import branobex.plugin.launcher.task.LauncherTaskExecutor;
import branobex.tools.GeneralException;

public class LauncherFactory 
{
    /**
     * The logger uses the LauncherTaskExecutor category, so messages from this factory appear
     * under that name.
     */
    private static final Log log = LogFactory.getLog(LauncherTaskExecutor.class);
	public static SSOProvider getSSOProvider(String classname) throws GeneralException
	{
        try 
        {
            Class<?> clazz = Class.forName(classname);
            Constructor<?> constructor = clazz.getConstructor();
            Object launcherObj  = constructor.newInstance();
            // The type check runs after construction, so the constructor's side effects happen
            // even when the object is rejected.
            if(!(launcherObj instanceof SSOProvider))
            {
            	// This GeneralException is caught by the generic handler below, which logs it and
            	// wraps it once more.
            	throw new GeneralException("The specified classname was not an instance of the SSOProvider interface");
            }
            
            return (SSOProvider) launcherObj;
        } 
        catch (ClassNotFoundException ce) 
        {
            log.error("The classname " + classname + " that is required to create the launcher was not found");
            throw new GeneralException(ce);
        } 
        catch(NoSuchMethodException ne)
        {
        	log.error("The empty constructor for classname " + classname + "was not found.");
        	throw new GeneralException(ne);
        }
        catch (Exception e) 
        {
        	log.error(e);
            throw new GeneralException(e);
        }

	}
}
