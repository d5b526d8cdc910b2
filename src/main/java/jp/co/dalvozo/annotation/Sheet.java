/*
 * Holds one sheet's annotations as an ordered list of inputs. addInput places new drawings ahead
 * of the notes that follow them in that list. Callers add, erase, remove and reorder inputs
 * through these methods. writeXml serializes the list inside a Sheet element and replaces each pen
 * stroke with its unerased pieces. Type codes 1, 2 and 3 are pen, note and line, as the addInput
 * labels show.
 */
package jp.co.dalvozo.annotation;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.support.StringUtils;

import org.xmlpull.v1.XmlSerializer;

public class Sheet {
	@SuppressWarnings("unused")
	private static final String TAG = "e";

	private String sheetId = null;
	private ArrayList<InputData> inputs = null;

	public Sheet(String sheetId) {
		super();

		this.sheetId = sheetId;

		inputs = new ArrayList<InputData>();
	}

	public Sheet(String sheetId, ArrayList<InputData> inputs) {
		super();

		this.sheetId = sheetId;
		// Copies the list but not the inputs, which stay shared with the caller.
		this.inputs = (inputs != null) ? new ArrayList<InputData>(inputs) : new ArrayList<InputData>();
	}

	private Sheet(Sheet sheet) {
		super();

		sheetId = sheet.getSheetId();
		inputs = new ArrayList<InputData>();

		for (InputData input : sheet.getInputs()) {
			// Each input is copied through copy(), so edits to the copy's inputs leave the source
			// sheet's objects alone.
			inputs.add(input.copy());
		}
	}

	public Sheet copy() {
		return new Sheet(this);
	}

	protected XmlSerializer writeXml(XmlSerializer xml) {
		try {
			xml.startTag(null, "Sheet");
			xml.attribute(null, "id", getSheetId());
			xml.startTag(null, "InputDataList");

			// Flatten the inputs list by replacing all instances of PEN type
			// inputs with the individual non-erased parts.
			ArrayList<InputData> exportInputs = new ArrayList<InputData>();
			for (InputData input : inputs) {
				if (input.getType() == 1) {
					PenInputData inputPen = (PenInputData)input;
					ArrayList<PenInputData> penList = inputPen.splitAtErased();
					for (PenInputData inputPenReplace : penList) {
						exportInputs.add(inputPenReplace);
					}
				}
				else {
					exportInputs.add(input);
				}
			}

			for (InputData input : exportInputs) {
				xml.startTag(null, "InputData");
				xml.attribute(null, "type", String.valueOf(input.getType()));
				xml = input.writeXml(xml);
				xml.endTag(null, "InputData");
			}

			xml.endTag(null, "InputDataList");

			xml.endTag(null, "Sheet");
			return xml;
		}
		catch (Throwable t) {
			// sneakyThrow never returns, and the throw keyword only satisfies the compiler. An
			// IOException from the serializer reaches the caller unwrapped.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable (including checked ones) unchanged.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


	public void addInput(InputData input) {
		switch (input.getType()) {

		case 1: // pen
		case 3: // line
		{
			boolean isAdded = false;

			int size = inputs.size();
			// Scans from the end for the last input that is not a note and inserts just after it.
			// For example, [pen A, note N1, note N2] plus pen B gives [A, B, N1, N2]. If the list
			// holds only notes, the input goes first.
			for (int i = size - 1; i >= 0; i--) {
				InputData data = inputs.get(i);
				if (data.getType() != 2) {
					inputs.add(i + 1, input);
					isAdded = true;
					break;
				}
			}

			if (!isAdded) {
				inputs.add(0, input);
			}
		}
			break;

		case 2: // note
			inputs.add(input);
			break;

		default:
			break;
		}
	}

	public boolean removeLineNear(int x, int y) {
		boolean remove = false;

		List<InputData> list = new ArrayList<InputData>();

		// Searches from the end and removes at most one line: the latest-listed one whose padded
		// box contains the point.
		for (int i = inputs.size() - 1; i >= 0; i--) {
			InputData data = inputs.get(i);

			if (data.getType() == 3) {
				LineInputData lineData = (LineInputData)data;
				if (lineData.hitsPoint(x, y)) {
					list.add(lineData);
					remove = true;
					break;
				}
			}
		}

		for (InputData data : list) {
			inputs.remove(data);
		}

		return remove;
	}

	public boolean eraseAt(int x, int y, float scale) {
		boolean erased = false;

		for (InputData input : this.inputs) {
			if (input.getType() == 1) {
				PenInputData penInput = (PenInputData)input;
				// Using |= means every pen is erased instead of stopping at the first hit.
				erased |= penInput.eraseAtPoint(x, y, scale);
			}
		}

		return erased;
	}

	public boolean clearOrEraseRange(boolean clearAll, int minXInt, int width, int height) {
		boolean remove = false;

		for (InputData data : inputs) {
			if (data.getType() == 1) {
				PenInputData penInput = (PenInputData)data;
				if (clearAll) {
					// Clearing empties every pen and returns true whenever at least one pen
					// exists.
					remove = penInput.clearPoints();
				}
				else {
					remove |= penInput.eraseInXRange(minXInt, width, height);
				}
			}
		}

		return remove;
	}

	public String getSheetId() {
		return StringUtils.nullToEmpty(sheetId);
	}

	public void removeInput(InputData removeInput) {
		inputs.remove(removeInput);
	}

	public void bringToFront(int inputId) {
		for (InputData input : inputs) {
			if (input.getInputId() == inputId) {
				// Changing the list inside the for-each loop works here only because break leaves
				// the loop before the iterator runs again. Moving the input to the end puts it
				// last in the list.
				inputs.remove(input);
				inputs.add(input);
				break;
			}
		}
	}

	public ArrayList<InputData> getInputs() {
		// Returns the live list, so changes made by the caller alter this sheet.
		return inputs;
	}

	public ArrayList<NoteInputData> getNotes() {
		ArrayList<NoteInputData> notes = new ArrayList<NoteInputData>();
		for (InputData input : inputs) {
			if (input.getType() == 2) {
				notes.add((NoteInputData)input);
			}
		}
		return notes;
	}

	public int getNoteCount() {
		int noteCount = 0;

		for (InputData input : inputs) {
			if (input.getType() == 2) {
				noteCount++;
			}
		}

		return noteCount;
	}

	public NoteInputData findNote(int inputId) {
		for (InputData input : inputs) {
			if (input.getType() == 2) {
				NoteInputData note = (NoteInputData) input;
				if (note.getInputId() == inputId) {
					return note;
				}
			}
		}

		return null;
	}
}
