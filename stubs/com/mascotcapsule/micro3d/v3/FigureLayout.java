// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

	public final void setCenter(int x, int y) {
	}

	public final void setPerspective(int near, int far, int angle) {
	}

	public final void setAffineTrans(AffineTrans trans) {
	}
}
