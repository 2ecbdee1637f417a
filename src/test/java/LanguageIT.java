/*
 * Picks the third language and checks that the title paints record 5 + 2 * 180 = 365 of all.txt.
 * Record 1 of store LANGUAGE must hold the int 2, and after a restart languageIndex must start at
 * 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LanguageIT {

	@Test
	public void chosenLanguageNamesTheTitleAndIsPreselectedAtTheNextStart() throws Exception {
		Phone phone = new Phone();
		assertEquals(5, phone.texts().size());
		phone.pickLanguage(2);
		assertTrue(phone.texts().contains(record(5 + 2 * 180)));
		RecordStore store = RecordStore.openRecordStore("LANGUAGE", false);
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();
		phone.restart();
		assertEquals(2, phone.get("languageIndex"));
	}

	/** A record of all.txt, read as the game reads it. */
	private static String record(int index) throws Exception {
		DataInputStream in = new DataInputStream(LanguageIT.class.getResourceAsStream("/all.txt"));
		// Each readUTF consumes one length-prefixed record, so index reads land on the wanted
		// record.
		for (int i = 0; i < index; i++) {
			in.readUTF();
		}
		return in.readUTF();
	}
}
