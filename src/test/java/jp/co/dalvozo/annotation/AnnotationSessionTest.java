package jp.co.dalvozo.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.mecl.TestContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnnotationSessionTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void penLineAndNoteAreUndoneRedoneSavedAndLoadedBack() throws Exception {
		// Opening the content gives the session the content's cache path, "book".
		new TestContent(context, folder.getRoot(), "");
		AnnotationSession session = AnnotationSession.getInstance();

		PenInputData pen = new PenInputData(context);
		pen.addPoint(new Point(10, 10));
		pen.addPoint(new Point(40, 30));
		session.pushEntry(context, "p1").addInput(pen);
		LineInputData line = new LineInputData(context);
		line.setStartPoint(5, 50);
		line.setEndPoint(90, 50);
		session.pushEntry(context, "p1").addInput(line);
		NoteInputData note = new NoteInputData();
		note.setText("remember");
		note.setDrawRect(20, 60, 120, 110);
		session.pushEntry(context, "p1").addInput(note);

		assertEquals(2, session.undo("p1").getInputs().size());
		assertTrue(session.canRedo());
		assertEquals(3, session.redo("p1").getInputs().size());
		session.save(context);

		assertTrue(new File(context.getDir("xml", Context.MODE_PRIVATE), "book/InputData.xml").isFile());
		Sheet loaded = AnnotationXml.getInstance().loadAnnotations(context, "book").get("p1");
		assertEquals(3, loaded.getInputs().size());
		assertEquals(pen.getPoints(), loaded.getInputs().get(0).getPoints());
		assertEquals(new Point(90, 50), loaded.getInputs().get(1).getEndPoint());
		assertEquals("remember", loaded.getNotes().get(0).getText());
		assertEquals(note.getDrawRect(), loaded.getNotes().get(0).getDrawRect());

		// Opening another content points the session at its own file: an unsaved step of "book"
		// can't be undone there, and none of its sheets are seen there or saved into its file.
		session.pushEntry(context, "p1").addInput(new PenInputData(context));
		new TestContent(context, folder.getRoot(), "", "book-b");
		assertFalse(session.canUndo());
		session.pushEntry(context, "p1").addInput(pen);
		session.save(context);
		HashMap<String, Sheet> other = AnnotationXml.getInstance().loadAnnotations(context, "book-b");
		assertEquals(1, other.size());
		assertEquals(1, other.get("p1").getInputs().size());

		// Opening "book" again reads its sheets back from its own file.
		new TestContent(context, folder.getRoot(), "");
		assertEquals(3, session.getEntry(context, "p1").getInputs().size());
	}

	@Test
	public void noteTextKeepsItsMarkupCharactersOverRepeatedSaves() {
		NoteInputData note = new NoteInputData();
		note.setText("Q&A <b>");
		Sheet sheet = new Sheet("p2");
		sheet.addInput(note);
		TreeMap<String, Sheet> entries = new TreeMap<String, Sheet>();
		entries.put("p2", sheet);

		for (int i = 0; i < 2; i++) {
			AnnotationXml.saveAnnotations(context, "book-2", entries);
			HashMap<String, Sheet> loaded = AnnotationXml.getInstance().loadAnnotations(context, "book-2");
			entries.put("p2", loaded.get("p2"));
		}

		assertEquals("Q&A <b>", entries.get("p2").getNotes().get(0).getText());
	}

	@Test
	public void aNoteTheSerializerRejectsKeepsTheSavedSheets() {
		NoteInputData note = new NoteInputData();
		note.setText("kept");
		Sheet sheet = new Sheet("p4");
		sheet.addInput(note);
		TreeMap<String, Sheet> entries = new TreeMap<String, Sheet>();
		entries.put("p4", sheet);
		assertTrue(AnnotationXml.saveAnnotations(context, "book-4", entries));

		// A pasted vertical tab is a character XML does not allow, so the serializer throws.
		NoteInputData pasted = new NoteInputData();
		pasted.setText("page\u000Bbreak");
		Sheet changed = new Sheet("p4");
		changed.addInput(pasted);
		entries.put("p4", changed);
		assertFalse(AnnotationXml.saveAnnotations(context, "book-4", entries));

		Sheet loaded = AnnotationXml.getInstance().loadAnnotations(context, "book-4").get("p4");
		assertEquals("kept", loaded.getNotes().get(0).getText());
	}

	@Test
	public void clearAllRemovesEverySavedSheet() {
		TreeMap<String, Sheet> entries = new TreeMap<String, Sheet>();
		entries.put("p3", new Sheet("p3"));
		AnnotationXml.saveAnnotations(context, "book-3", entries);

		AnnotationXml.clearAll(context);

		assertTrue(AnnotationXml.getInstance().loadAnnotations(context, "book-3").isEmpty());
	}

	@Test
	public void eraserHitsOnlyTheStrokeUnderIt() {
		PenInputData pen = new PenInputData(context);
		pen.addPoint(new Point(-100, 50));
		pen.addPoint(new Point(-80, 50));

		assertFalse(pen.eraseAtPoint(-90, 200, 1f));
		assertTrue(pen.eraseAtPoint(-90, 50, 1f));
		assertTrue(pen.getErasedFlags().get(0));
	}
}
