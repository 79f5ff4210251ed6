package unnamed;

/**
 * Component event of a given kind, handed to the InputFilter of the component (see UIComponent.filterEvent).
 */
public final class ItemWrapper extends Event2 {
	public final int kind;

	public ItemWrapper(UIComponent source, int kind) {
		super(source);
		this.kind = kind;
	}
}
