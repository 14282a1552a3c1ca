package com.dormedex.situo.business;

/**
 * A geofence as the app keeps it: the objectId of its Parse object, its name, its center and its
 * radius in meters.
 */
public class GeocercaSituo {

	private String mId;
	private String nombre;
	private double mLatitude;
	private double mLongitude;
	private int mRadius;

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public double getmLatitude() {
		return mLatitude;
	}

	public void setmLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public double getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	public int getmRadius() {
		return mRadius;
	}

	public void setmRadius(int mRadius) {
		this.mRadius = mRadius;
	}

}
