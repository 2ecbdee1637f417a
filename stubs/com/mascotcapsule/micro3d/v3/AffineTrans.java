// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

	public int m03;
	public int m13;
	public int m23;

	public final void setViewTrans(Vector3D position, Vector3D look, Vector3D up) {
	}
}
