/*
 * Builds a copy of the game in target/no-texture with the same JAD and a jar lacking raptor64.bmp,
 * then starts it. Walks out of the third stage holding the key, and checks that the game reaches
 * screen 76 and still shows it half a second later.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class LoadErrorIT {

	@Test
	public void aBossWhoseTextureIsMissingStopsAtTheDataErrorScreen() throws Exception {
		// A copy of the game whose jar lacks the raptor's texture.
		File dir = new File("target/no-texture");
		dir.mkdirs();
		Files.copy(new File("target/game.jad").toPath(), new File(dir, "game.jad").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ZipInputStream in = new ZipInputStream(new FileInputStream("target/game.jar"));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "game.jar")));
		// Each kept entry is copied byte by byte under a new entry made from the old one; the
		// skipped entry's bytes are never read before the next getNextEntry.
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			if (!entry.getName().equals("raptor64.bmp")) {
				out.putNextEntry(new ZipEntry(entry));
				for (int b; (b = in.read()) >= 0;) {
					out.write(b);
				}
			}
		}
		in.close();
		out.close();
		Phone phone = new Phone(dir + "/game.jad");
		phone.pickLanguage(0);
		phone.newGame(1);
		// Stand in the third stage with its key: its exit leads to the raptors, whose model and
		// texture load at the door.
		phone.state()[39] = 2;
		phone.state()[19] |= 1;
		phone.walkOut();
		phone.awaitScreen(76);
		Thread.sleep(500);
		assertEquals(76, phone.state()[0]);
	}
}
