package account;

import app.message.FixParser;
import app.message.FixMessage;
import app.message.FixToken;
import app.message.MessageProxy;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import utils.VectorList;

public class AccountGroupInfo {

	public final VectorList children = new VectorList();
	public final List<AccountEntry> accounts = new ArrayList<>();
	public final String name;

	
	public AccountGroupInfo(MessageProxy m) {
		name = FixTags.GROUP_NAME.readFrom2(m.getParsedMessage());

		// Splits the tokens at both the group-start and the group-item tags, so each split holds
		// one node or item.
		final Vector<Vector<FixToken>> groups = FixParser.splitGroupsByTags(
				new int[] {FixTags.GROUP_START.getId(), FixTags.GROUP_ITEM.getId()}, m.getMessage(), false);

		// build tree using groups as separator
		AccountGroupNode current = null;
		FixMessage currentChild = null;

		for (int i = 0, l = groups.size(); i < l; i++) {
			final Vector<FixToken> tokens = groups.get(i);
			for (int j = 0, lj = tokens.size(); j < lj; j++) {
				final FixToken token = tokens.elementAt(j);
				final FixTags.FixTagDescription tag = FixTags.findTag(token.getTag());
				if (tag == FixTags.GROUP_START) {
					current = new AccountGroupNode();
					children.addElement(current);

					currentChild = current;
				} else if (tag == FixTags.GROUP_ITEM) {
					// An item that appears before any group start is still filled with fields, but
					// it is attached to nothing and then dropped.
					currentChild = new FixMessage("");

					if (current != null) {
						current.addChild(currentChild);
					}
				}
				// the message's trailer (10, the checksum) has no tag description, like the header
				if (currentChild != null && tag != null) {
					// Tokens before the first group start are skipped, because currentChild is
					// still null.
					currentChild.addField(tag.parseValue(token.getValue()));
				}
			}
		}

		// nullToEmpty turns a missing field into "". Splitting "" yields one empty string, which
		// the isNotEmpty check then skips, so no accounts result.
		final List<String> accIds = new ArrayList<>(Arrays.asList(CommonUtils2.nullToEmpty(FixTags.ACCOUNT_CODES.readFrom2(m.getParsedMessage())).split(FixUtils.RS_STRING)));
		final List<String> accLabels = new ArrayList<>(Arrays.asList(CommonUtils2.nullToEmpty(FixTags.ACCOUNT_LABELS.readFrom2(m.getParsedMessage())).split(FixUtils.RS_STRING)));
		final List<String> accAllocations = new ArrayList<>(Arrays.asList(CommonUtils2.nullToEmpty(FixTags.ACCOUNT_ALLOCATIONS.readFrom2(m.getParsedMessage())).split(FixUtils.RS_STRING)));
		for (int i = 0, l = accIds.size(); i < l; i++) {
			// The label and allocation lists may be shorter than the code list. For example, codes
			// "A1", "A2" with label "x" give (A1, x) and (A2, null).
			String accLabel = (accLabels.size() > i) ? accLabels.get(i) : null;
			String allocation = (accAllocations.size() > i)? accAllocations.get(i) : null;
			String accId = (String) accIds.get(i);
			// An entry is created only when the code is not empty.
			if (CommonUtils2.isNotEmpty(accId)) {
				accounts.add(new AccountEntry(accId, accLabel, allocation));
			}
		}
	}

	public static class AccountEntry {

		public final String code;
		public final String label;
		public final String allocation;

		public AccountEntry(final String code, final String label, final String alloc) {
			this.code = code;
			this.label = label;
			allocation = alloc;
		}

		public String getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}
	}

	public String getName() {
		return name;
	}

	public List<AccountEntry> getAccounts() {
		return accounts;
	}

	public VectorList getChildren() {
		return children;
	}
}
