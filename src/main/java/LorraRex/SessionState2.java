/*
 * Holds a set of text buffers together with a counter, several flags and a mode. All of them
 * return to empty, false or zero in reset, which the constructor calls. Each getter returns the
 * current text of one buffer.
 */
package LorraRex;

public class SessionState2 implements Cloneable{
	private TextBuffer label = new TextBuffer();
	private TextBuffer url = new TextBuffer();
	public String getLabel() {
		return summary.getText();
	}

	public String getUrl() {
		return sourceName.getText();
	}

	public String getCategory() {
		return author.getText();
	}

	public String getSummary() {
		return tag.getText();
	}

	/**
	 * Field initializers run before the constructor body wherever they appear, so these buffers
	 * already exist when reset clears them.
	 */
	private TextBuffer category = new TextBuffer();
	private TextBuffer summary = new TextBuffer();
	
	private TextBuffer owner = new TextBuffer();
	private TextBuffer title = new TextBuffer();
	private TextBuffer sourceName = new TextBuffer();
	private TextBuffer targetName = new TextBuffer();
	private TextBuffer author = new TextBuffer();
	
	private TextBuffer version = new TextBuffer();
	private TextBuffer comment = new TextBuffer();
	private TextBuffer status = new TextBuffer();
	private TextBuffer note = new TextBuffer();
	private TextBuffer tag = new TextBuffer();
	private long count;
	private boolean flagged;
	private TextBuffer extra = new TextBuffer();
	private boolean enabled;
	private int mode;
	private boolean hidden;
	private TextBuffer detail = new TextBuffer();
	private boolean initialized;

	public SessionState2() {
		reset();
	}

	/**
	 * Clears all sixteen buffers and zeroes every primitive field, including setting initialized
	 * back to false.
	 */
	public void reset() {
		initialized = false;
		count = 0L;
		flagged = false;
		enabled = false;
		mode = 0;
		hidden = false;
		
		label.clear();
		url.clear();
		category.clear();
		summary.clear();
		
		owner.clear();
		title.clear();
		sourceName.clear();
		targetName.clear();
		author.clear();
		
		version.clear();
		comment.clear();
		status.clear();
		note.clear();
		tag.clear();
		extra.clear();
		detail.clear();
	}
	
	/**
	 * Object.clone copies fields one by one, so a clone shares the same TextBuffer objects as its
	 * source. Calling reset on either one therefore empties the text of both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
