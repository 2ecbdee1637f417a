// Stand-in for the phone's MascotCapsule Micro3D v3 renderer, which no registry serves: it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/** Opens a model, motion or texture file from the MIDlet jar, as the phone's renderer does. */
final class Resource {

	static void check(String name) throws IOException {
		InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		in.close();
	}
}
