package com.evvenix.app.pojo;

/**
 * A district the user can pick as home or work place.
 */
public class District {

	private String geoId;
	private String geoName;

	public String getGeoId() {
		return geoId;
	}

	public void setGeoId(String geoId) {
		this.geoId = geoId;
	}

	public void setGeoName(String geoName) {
		this.geoName = geoName;
	}

	/**
	 * The district spinners show this text.
	 */
	@Override
	public String toString() {
		return geoName;
	}
}
