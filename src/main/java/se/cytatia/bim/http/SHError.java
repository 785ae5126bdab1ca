package se.cytatia.bim.http;

/**
 * A class to hold error information returned by a web service.
 * 
 */
public class SHError {

	private String code = "";
	private String label = "";
	private String detailLabel = "";

	/**
	 * A constructor that takes in a code and a label, then creates a new SHError object.
	 * 
	 * @param code The error store code.
	 * @param label The error store label.
	 */
	public SHError(String code, String label) {
		super();
		this.code = code.trim();
		this.label = label.trim();
	}

	/**
	 * A constructor that takes in a code, a label and a detaillabel, then creates a new {@link SHError}
	 * object.
	 * 
	 * @param code The error store code.
	 * @param label The error store label.
	 * @param detailLabel The error store detail label.
	 */
	public SHError(String code, String label, String detailLabel) {
		super();
		this.code = code.trim();
		this.label = label.trim();
		this.detailLabel = detailLabel.trim();
	}

	/**
	 * Get the error store code.
	 * @return the code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Set the error store code.
	 * @param code the code to set.
	 */
	public void setCode(String code) {
		this.code = code.trim();
	}

	/**
	 * Get the error store label.
	 * @return the label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the error store label.
	 * @param label the label to set.
	 */
	public void setLabel(String label) {
		this.label = label.trim();
	}

	/**
	 * Get the error store detail label
	 * @return the detailed label.
	 */
	public String getDetailLabel() {
		return detailLabel;
	}

	/**
	 * Set the error store detail label.
	 * @param detailLabel the detailLabel to set.
	 */
	public void setDetailLabel(String detailLabel) {
		this.detailLabel = detailLabel;
	}

	@Override
	public String toString() {
		return "\nError{" + code + ", " + label + ", " + detailLabel + "}";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SHError other = (SHError) obj;
		if (code == null) {
			if (other.code != null) return false;
		} else if (!code.equals(other.code)) return false;
		if (label == null) {
			if (other.label != null) return false;
		} else if (!label.equals(other.label)) return false;
		return true;
	}
}
