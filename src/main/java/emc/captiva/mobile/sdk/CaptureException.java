/*
 * Checked exception for capture failures that can carry a numeric error code; constructors that
 * take no code leave getCode returning -1.
 */
package emc.captiva.mobile.sdk;

public final class CaptureException extends Exception
{
	private static final long serialVersionUID = 1L;
	private long _code = -1;
	
	CaptureException(String message)
	{
		super(message);
	}

	CaptureException(String message, Throwable cause)
	{
		super(message, cause);	
	}
	
	CaptureException(int code, String message)
	{
		super(message);
		_code = code;
	}

	CaptureException(int code, Throwable cause)
	{
		super(cause);
		_code = code;
	}

	public final long getCode() { return _code; }
	
	void setCode(int code) { _code = code; }
}
