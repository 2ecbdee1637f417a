// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {

	/** The stand-in holds no motion data: every action lasts this many frames. */
	private static final int FRAMES = 40;

	public ActionTable(String name) throws IOException {
		Resource.check(name);
	}

	/** Frame count of an action in 16.16 fixed point. */
	public final int getNumFrame(int action) {
		return FRAMES << 16;
	}
}
