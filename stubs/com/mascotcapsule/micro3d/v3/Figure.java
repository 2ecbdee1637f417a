// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {

	public Figure(String name) throws IOException {
		Resource.check(name);
	}

	public final void setTexture(Texture texture) {
	}

	public final void setPosture(ActionTable table, int action, int frame) {
	}
}
