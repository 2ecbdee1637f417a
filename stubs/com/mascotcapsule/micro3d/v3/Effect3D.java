// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

	public Effect3D(Light light, int shading, boolean transparency, Texture sphereMap) {
	}
}
