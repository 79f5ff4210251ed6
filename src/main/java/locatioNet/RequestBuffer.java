/*
 * A request record, chained through next. clear resets the bookkeeping but keeps buffer, owner and
 * tag. prepare then allocates a new buffer of size bytes, sets length to match and ignores
 * reserved.
 */
package locatioNet;

public final class RequestBuffer {

	int kind;
	String text;
	byte[] buffer;
	int length;
	Object owner;
	int tag;
	public int status;
	int retries;
	int offset;
	RequestBuffer next;

	RequestBuffer() {
		kind = -1;
		text = "";
		buffer = null;
		length = 0;
		owner = null;
		tag = -1;
		next = null;
	}

	public final void prepare(int size, Object owner, int reserved, int tag) {
		clear();
		buffer = new byte[size];
		length = size;
		this.owner = owner;
		this.tag = tag;
	}

	public final void clear() {
		kind = -1;
		text = "";
		length = 0;
		status = 0;
		retries = -1;
		offset = -1;
		next = null;
	}
}
