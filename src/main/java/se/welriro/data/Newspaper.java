/*
 * Holds one newspaper row and is passed between components as a Serializable intent extra. equals
 * and hashCode both use country, id, mobilizer, name, url, urlNonMobile and usState. Two instances
 * that differ only in orgId are therefore equal and hash alike, which keeps the equals and
 * hashCode contract.
 */
package se.welriro.data;

import java.io.Serializable;

public class Newspaper implements Serializable {
	/**
	 * A fixed serialVersionUID lets a copy serialized into an intent extra be read back only while
	 * the value and the field layout stay compatible. Changing the value makes such earlier copies
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 2323492733670882720L;
	private String country;
	private long id;
    /**
     * The code treats "Y" in any letter case as on, and null or an empty string as off.
     */
    private String mobilizer;
    private String name;
    /**
     * A boxed Long so the value can be null, like the org_id column of newspaper_favorite, which
     * defaults to null.
     */
    private Long orgId;
    private String url;
    private String urlNonMobile;
    private String usState;

    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses an exact class match rather than instanceof, so an instance of a subclass never
		// equals a plain Newspaper, and equality stays symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Newspaper other = (Newspaper) obj;
		// Each String field follows the same null-aware pattern: two nulls match, and a null
		// against a non-null value does not.
		if (country == null) {
			if (other.country != null) {
				return false;
			}
		} else if (!country.equals(other.country)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (mobilizer == null) {
			if (other.mobilizer != null) {
				return false;
			}
		} else if (!mobilizer.equals(other.mobilizer)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		if (urlNonMobile == null) {
			if (other.urlNonMobile != null) {
				return false;
			}
		} else if (!urlNonMobile.equals(other.urlNonMobile)) {
			return false;
		}
		if (usState == null) {
			if (other.usState != null) {
				return false;
			}
		} else if (!usState.equals(other.usState)) {
			return false;
		}
		return true;
	}
	public String getCountry() {
		return country;
	}
	public long getId() {
		return id;
	}
	public String getMobilizer() {
		return mobilizer;
	}
	public String getName() {
		return name;
	}
	public Long getOrgId() {
		return orgId;
	}
	public String getUrl() {
		return url;
	}
	public String getUrlNonMobile() {
		return urlNonMobile;
	}
	public String getUsState() {
		return usState;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, as Long.hashCode
		// does. For example, id 5 contributes 5, and id 2^32 contributes 1.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((mobilizer == null) ? 0 : mobilizer.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((urlNonMobile == null) ? 0 : urlNonMobile.hashCode());
		result = prime * result + ((usState == null) ? 0 : usState.hashCode());
		return result;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setMobilizer(String mobilizer) {
		this.mobilizer = mobilizer;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setUrlNonMobile(String urlNonMobile) {
		this.urlNonMobile = urlNonMobile;
	}
	public void setUsState(String usState) {
		this.usState = usState;
	}
    
    
}
