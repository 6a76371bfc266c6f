/*
 * Declares native encrypt, decrypt and lookup methods, backed by a library loaded once when the
 * class is initialized.
 */
package telnerex.web.shared;

public class CVPassword {
	static
	{		
		try
		{
			System.loadLibrary("WorkflowEvent");
		}
		catch (Throwable e)
		{
			// A load failure is only printed, so the class still initializes, and later native
			// calls throw UnsatisfiedLinkError.
			System.out.println("WorkflowEvent.dll not loaded.");
		}
	}  
	public native String decrypt(String text);
	public native String encrypt(String text);
	public native boolean initialize(String locSection);
	public native String getRegistryNumber(String pszSubpath, String sValue, long FailValue);
	public native String getRegistryString(String pszSubpath, String sValue, String FailValue);
}
