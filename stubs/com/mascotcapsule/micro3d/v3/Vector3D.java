// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {

	public int x;
	public int y;
	public int z;

	public Vector3D() {
	}

	public Vector3D(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Scales the vector to length 4096, which is 1.0 in the renderer's fixed point. */
	public final void unit() {
		long length = (long) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (length != 0) {
			x = (int) (x * 4096L / length);
			y = (int) (y * 4096L / length);
			z = (int) (z * 4096L / length);
		}
	}
}
