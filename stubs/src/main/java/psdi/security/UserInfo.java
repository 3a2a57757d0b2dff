/* Stand-in for the host: the user a set is opened for, a plain holder. */
package psdi.security;

public class UserInfo
{
	private final String userName;

	public UserInfo(String userName)
	{
		this.userName = userName;
	}
}
