package telnerex.cte.util;

import telnerex.msgs.CvEntities.LocaleEntity;

import java.applet.AppletContext;
import java.util.EventListener;
import java.util.Locale;

import javax.swing.event.EventListenerList;

/**
 * Identifies the runtime context elements, such as whether
 * CTE is running as an application or an applet.
 */
public class RuntimeContext {
    /**
     * Exit listeners are stored in appListeners under this interface's class as the key.
     */
    public static interface ExitApplicationListener extends EventListener {
        void appExit();
    }

    /**
     * Represents an applet context for methods that reference Applet specific properties.
     */
    protected AppletContext appletContext;

    /**
     * The master listener list for application.  This is generally used for listeners of global occurrences.
     */
    protected EventListenerList appListeners = new EventListenerList(); 

    /**
     * The Singleton instance of the class instientiation
     */
    private static RuntimeContext runtimeContext = null;

    /**
     * The locale of the current user logged in.
     */
    private Locale loggedInLocale = Locale.US;

     /**
     * A boolean indicating whether the application is in the process of exiting.
     */
    private static boolean exiting = false;

    /**
     * A boolean indicating whether the application has exited.
     */
    private boolean hasExited = false;
    
    /**
     * Becomes true only when setLoggedInLocale gets a locale whose string form begins with "tl".
     */
    boolean testLocale = false;
    
    /**
     * Static, so the one value is shared by every RuntimeContext, even though setApplet is an
     * instance method.
     */
    private static boolean applet = false;

    /**
     * Static flag, so it holds one value for the whole VM.
     */
    private static boolean isNonGUIVersion = false;

    private boolean showHelpLinkPopup;

    public static boolean isNonGUIVersion() {
        return isNonGUIVersion;
    }

    /**
     * Sets the non-GUI attribute.
     *
     * @param isNonGUIVersion  An boolean indicating whether this VM is non-GUI or not.
     */
    public static void setNonGUIVersion(boolean isNonGUIVersion) {
        RuntimeContext.isNonGUIVersion = isNonGUIVersion;
    }
    
    /**
     * Gets the Locale of the user who is currently logged in
     * @return  an instance of java.utils.Locale
     */
    public Locale getLoggedInLocale() {
        return loggedInLocale;
    }

    /**
     * Gets the LocaleEntity of the user who is currently logged in
     * @return  an instance of LocaleEntity
     */
    public LocaleEntity getLoggedInLocaleInfo() {
        // Builds a new LocaleEntity on every call and copies only country and language, so any
        // locale variant is dropped.
        LocaleEntity li = new LocaleEntity();
        li.setCountry(loggedInLocale.getCountry());
        li.setLanguage(loggedInLocale.getLanguage());
        return li;
    }

    /**
     * Sets the locale of the user who is currently logged in
     * @param newLocale Locale of the user who is currently logged in
     */
    public void setLoggedInLocale(final Locale newLocale) {
        // newLocale must not be null, because toString() is called on it. For example, "tl_PH"
        // sets testLocale to true and "en_US" sets it to false.
        testLocale = newLocale.toString().startsWith("tl");
        loggedInLocale = newLocale;
    }

   /**
     * Gets the singleton instance of the RuntimeContext.
     *
     * @return  The RuntimeContext singleton instance.
     */
    public static synchronized RuntimeContext instance() {
        // Synchronized so concurrent first calls create one instance only; every later call
        // returns that same object.
        if (runtimeContext == null)
            runtimeContext = new RuntimeContext();
        return runtimeContext;
    }

    /** 
     * Tells whether the application has exited
     * @return True if the application has exited
     */
    public boolean hasExited() {
        return hasExited;
    }

    /**
     * Sets the flag indicating the termination status of the application
     * @param value The new value to be set
     */
    public void setHasExited(boolean value) {
        hasExited = value;
    }
 
    /**
     * Tells whether the application is in the process of exiting.
     * @return True if the application is in the process of exiting
     */
    public static boolean isExiting() {
        return exiting;
    }

    /**
     * Sets the exiting flag
     * @param value The new value for the flag
     */
    public static void setExiting(boolean value) {
        // Static and shared across instances, unlike hasExited, which belongs to each instance.
        exiting = value;
    }

    /** 
     * Whether or not the application is executing as an applet or not.
     * @return  True if the application is applet.
     */
    public static boolean isApplet() {
        return applet;
    }

    /**
     * Sets the application Type
     * @param value The new value to be set.
     */
    public void setApplet(final boolean value) {
        // Writes the static applet field, so the change is seen through the static isApplet() by
        // all callers.
        applet = value;
    }

   /**
     * Adds a new exit application listener.
     * @param listener  The exit listener
     */
    public void addExitApplicationListener(final ExitApplicationListener listener) {
        // EventListenerList ignores a null listener and keeps duplicates, so registering the same
        // listener twice stores it twice.
        appListeners.add(ExitApplicationListener.class, listener);
    }

    /**
     * Removes a exit application listener.
     * @param listener  The exit listener.
     */
    public void removeExitApplicationListener(final ExitApplicationListener listener) {
        appListeners.remove(ExitApplicationListener.class, listener);
    }

    public boolean isTestLocale() {
        return testLocale;
    }
    
    /**
     * Set the context to an AppletContext item for runtime processing.
     * @param newAppletContext   The new applet context.
     */
    public final void setAppletContext(final AppletContext newAppletContext) {
        appletContext = newAppletContext;
    }

    /**
     * @return The executing applet context.
     */
    public final AppletContext getAppletContext() {
        return appletContext;
    }
    
    public boolean isShowHelpLinkPopup() {
        return showHelpLinkPopup;
    }

    /**
     * Flips the flag and prints the new state to standard output.
     */
    public void toggleShowHelpLinkPopup() {
        this.showHelpLinkPopup = !showHelpLinkPopup;
        System.out.println("Help Link Pop Up " + showHelpLinkPopup);
    }

    /**
     * Static, so one value applies to the whole VM.
     */
    private static boolean isGUIRunningOnWindowsOS = false;

    public static boolean isGUIRunningOnWindowsOS() {
        return isGUIRunningOnWindowsOS;
    }

    public static void setGUIRunningOnWindowsOS(boolean isGUIRunningOnWindowsOS) {
        RuntimeContext.isGUIRunningOnWindowsOS = isGUIRunningOnWindowsOS;
    }
}
