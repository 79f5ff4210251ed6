package unnamed;

/**
 * Request left on the ScreenStack for a screen: select entry, target screen id, picked address, result code and command.
 */
public final class ScreenRequest {
	public TreeNode data;
	public final boolean flag;
	public final int screenId;
	public Address address;
	public final int resultCode;
	public final int command;

	public ScreenRequest(TreeNode data, boolean flag, int screenId, Address address, int resultCode, int command) {
		this.data = data;
		this.flag = flag;
		this.screenId = screenId;
		this.address = address;
		this.resultCode = resultCode;
		this.command = command;
	}
}
