package se.welriro.data;

import java.util.Objects;

/**
 * A row of the country table. Equality covers every field, so a list of countries read from the
 * table can drop a matching country with remove().
 */
public class Country {
	private long id;
	private String code;
	private String name;
	private String continent;
	private boolean favorite;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Country other = (Country) obj;
		return id == other.id && favorite == other.favorite && Objects.equals(code, other.code)
				&& Objects.equals(name, other.name) && Objects.equals(continent, other.continent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, code, name, continent, favorite);
	}

	public long getId() {
		return id;
	}
	public String getCode() {
		return code;
	}
	public String getName() {
		return name;
	}
	public String getContinent() {
		return continent;
	}
	public boolean isFavorite() {
		return favorite;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setContinent(String continent) {
		this.continent = continent;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
