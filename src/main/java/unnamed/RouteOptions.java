/*
 * Holds the route options and turns them into bytes and back. getBytes2 writes routeId, sortOrder,
 * the encoded primary languages and the encoded language names, each followed by '#', and setBytes
 * reads the four strings back in the same order. Both language trees start from defaults picked by
 * the theme and are replaced only when non-empty text is parsed.
 */
package unnamed;

public final class RouteOptions implements ByteHolder2 {
	public String sortOrder;
	public TreeNode primaryLanguage, languageName;
	public String routeId;
	public RouteOptions() {
		if (Settings.getTheme().equalsIgnoreCase("orange")) {
			primaryLanguage = new TreeNode("עברית", "hebrew^hebrew");
			languageName = new TreeNode("עברית", "hebrew");
		} 
		else {
			primaryLanguage = new TreeNode("English", "English^ascii");
			languageName = new TreeNode("English", "ascii");
		} 
		sortOrder = "0";
		routeId = "0";
	}
	
	public final void setBytes(byte[] data) {
		RecordParser in = new RecordParser(data);
		this.routeId = in.readString();
		this.sortOrder = in.readString();
		
		setPrimaryLanguages(in.readString());
		setLanguageNames(in.readString());
	}

	public final byte[] getBytes2() {
		StringBuffer result = new StringBuffer();
		result.append(routeId).append("#");
		result.append(sortOrder).append("#");
		result.append(encodeLanguages(this.primaryLanguage)).append("#");
	    result.append(encodeLanguages(this.languageName)).append("#");		
		return TextUtils.toBytes(result.toString());
	}
	
	private static String encodeLanguages(TreeNode languages) {
		StringBuffer out = new StringBuffer();
		for (int i=0; i<languages.childCount(); i++) {
			// Children are joined as label^value pairs. Primary-language values already contain a
			// '^', so each primary child gives three fields.
			out.append(languages.getChild(i).label + '^' + languages.getChild(i).value.toString());
			if (i < languages.childCount()-1) {
				out.append('^');
			}
		}
		return out.toString();
	}
	public final void setPrimaryLanguages (String str) {
		if (TextUtils.isEmpty(str)) {
			return;
		}
		// A newline counts as a separator too. The fields are read in threes, and the count must
		// be a multiple of three: "English^English^ascii" gives a child labelled English with
		// value "English^ascii".
		String[] imp = TextUtils.split(str.replace('\n', '^'), '^');
		if (primaryLanguage.childCount() > 0) {
			primaryLanguage.clearChildren();
		}
		for (int i=0; i<imp.length; i+=3) {
			primaryLanguage.addChild(new TreeNode(imp[i], imp[i+1] + "^" + imp[i+2]));
		}
	}
	
	public final void setLanguageNames (String str) {
		String change = str.replace('\n', '^');
		// Empty text keeps the current children, which may still be the defaults.
		if (TextUtils.isEmpty(change)) { 
			return;
		}
		String[] lst = TextUtils.split(change, '^');
		if (languageName.childCount() > 0) {
			languageName.clearChildren();
		}
		// Fields are read in pairs. A trailing odd label gets an empty value.
		for (int i=0; i<lst.length; i+=2) {
			if (i < lst.length-1) {
				languageName.addChild(new TreeNode(lst[i], lst[i+1]));
			} else {
				languageName.addChild(new TreeNode(lst[i], ""));
			}
		}
	}
		
	
}
