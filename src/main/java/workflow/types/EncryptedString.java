package workflow.types;

import telnerex.web.shared.CVPassword;

import java.io.Serializable;

/** String stored in encrypted form; the clear text is decrypted on demand.
 * 
 */
public final class EncryptedString implements Serializable, Comparable<EncryptedString> {

	private String encryptedString;

	public EncryptedString(String encryptedString) {
		this.encryptedString = encryptedString;
	}
	
	public String getEncryptedText() {
		return this.encryptedString;
	}
	
	public String getPlainText() {
		return new CVPassword().decrypt(this.encryptedString);
	}
	
	/**
	 * Returns the encrypted form, never the clear text.
	 */
	public String toString() {
		return this.encryptedString;
	}

	/**
	 * Equality, hash and ordering use the decrypted text, so two different ciphertexts of one value
	 * compare equal; each call decrypts both sides.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof EncryptedString) {
			return getPlainText().equals(((EncryptedString)obj).getPlainText());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getPlainText().hashCode();
	}

	@Override
	public int compareTo(EncryptedString o) {
		return getPlainText().compareTo(o.getPlainText());
	}	
	
	
}
