/*
 * Immutable pair of a status code and a message; equality and hashing use both.
 */
package app.text;

public class StatusResult {
	public final int code;
	public final String message;

	public StatusResult(int code2, String message2) {
		this.code = code2;
		this.message = message2;
	}

	public int getCode() {
		return this.code;
	}

	public String getMessage() {
		return this.message;
	}

	@Override
	public boolean equals(Object o) {
		// Classes must match exactly, so an AuthError never equals a plain StatusResult, and the
		// extra AuthError fields are not compared.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		StatusResult that = (StatusResult) o;
		if (this.code != that.code) {
			return false;
		}
		return CommonUtils2.equalStrings(this.message, that.message);
	}

	@Override
	public int hashCode() {
		int i = this.code;
		String str = this.message;
		return i ^ (str != null ? str.hashCode() : 0);
	}

	@Override
	public String toString() {
		return this.message;
	}
}
