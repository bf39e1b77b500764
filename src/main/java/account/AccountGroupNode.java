package account;

import app.message.FixMessage;
import app.text.tags.StringTag;
import utils.VectorList;

public class AccountGroupNode extends FixMessage {

	public final VectorList children = new VectorList();

	public AccountGroupNode() {
		super("");
	}


	public void addChild(FixMessage child) {
		children.addElement(child);
	}


	/**
	 * Assumes the first field is a StringTag; an empty list or another type throws.
	 */
	public String getFirstTitle() {
		final StringTag tag = (StringTag) getAllFields().get(0);
		return tag.getValue();
	}


	public VectorList getChildren() {
		return children;
	}

}
