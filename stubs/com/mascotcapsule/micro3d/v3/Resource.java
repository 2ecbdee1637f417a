// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a model, motion or texture file from the MIDlet jar, as the phone's renderer does: the
 * emulator loads the stand-in with the MIDlet's own class loader.
 */
final class Resource {

	static void check(String name) throws IOException {
		InputStream in = Resource.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		in.close();
	}
}
