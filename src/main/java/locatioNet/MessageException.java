/*
 * Checked exception, not subclassable, whose only data is the message text, which getMessage
 * returns.
 */
package locatioNet;

public final class MessageException
	extends java.lang.Exception
{
	public MessageException( String a_message )
	{
		super(a_message);
	}
}
