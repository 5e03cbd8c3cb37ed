package com.zenbetro.facecapture;

import java.util.Observable;

/**
 * Pan and zoom of an ImageZoomView. The pan is the image point shown at the view centre, as a
 * fraction of the image size (0.5 is the middle). Zoom 1 fits the whole image in the view. The
 * setters mark the state changed; notifyObservers then redraws the views.
 */
public class ZoomState extends Observable {
	private float panX = 0.5f;
	private float panY = 0.5f;
	private float zoom = 1f;

	public float getPanX() {
		return panX;
	}

	public float getPanY() {
		return panY;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * aspectQuotient is the image's aspect ratio divided by the view's. An image wider than the
	 * view keeps the zoom across and shrinks it down; a taller one the other way round.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(zoom, zoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(zoom, zoom / aspectQuotient);
	}

	public void setPanX(float panX) {
		this.panX = panX;
		setChanged();
	}

	public void setPanY(float panY) {
		this.panY = panY;
		setChanged();
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
		setChanged();
	}
}
