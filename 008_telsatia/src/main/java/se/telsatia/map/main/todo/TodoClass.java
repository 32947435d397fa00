package se.telsatia.map.main.todo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TodoClass {
	
	/**
	 * A single formatter shared by all instances; the pattern gives a four-digit year, then a
	 * two-digit month and day, joined by hyphens.
	 */
	protected static DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd"); 
	private String owner;
	private int state;
	private int priority;
	private String todo, version, done;
	private Date changed;

	public TodoClass() {
	}

	public TodoClass(String owner, int state, int priority, String todo, Date changed, String version, String done) { 
		this.owner = owner;
		this.state = state;
		this.priority = priority;
		this.todo = todo;
		this.changed = changed;
		this.version = version;
		this.done = done;
	}

	public Date getChanged() {
		return changed;
	}

	public String getChangedString() {
		return dateParser.format(changed);
	}
	
	public String getDone() {
		return done;
	}

	public String getOwner() {
		return owner;
	}

	public int getPriority() {
		return priority;
	}

	public int getState() {
		return state;
	}

	public String getTodo() {
		return todo;
	}

	public String getVersion() {
		return version;
	}
	
	public boolean isFinished() {
		// state 2 is the finished state
		return state == 2;
	}
	
	public void Save(BufferedWriter save) throws IOException {
		save.write(String.valueOf(priority));
		save.write(";");
		save.write(TodoManager.stateEncodings[state]);
		save.write(";");
		save.write(todo);
		save.write(";");
		save.write(getChangedString());
		save.write(";");
		save.write(version);
		save.write(";");
		save.write(done);
	}

	/**
	 * Stamps the entry with the current time, replacing any earlier change date.
	 */
	public void setChanged() {
		changed = new Date();
	}
	
	public void setDone(String done) {
		this.done = done;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public void setTodo(String todo) {
		this.todo = todo;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
