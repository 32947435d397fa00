package se.telsatia.map.common;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.StatusBar;

/**
 * number text field.
 *
 */
public class JValidateNumberField extends JTextField {
	
	
	/**
	 * Number Changed Interface
	 */
	public interface NumberChangedInterface {
		
		/**
		 * Number Changed.
		 * @param ID of data
		 * @param num data
		 */
		void NumberChanged(int ID, double num);
	};
	

	/**
	 * Exit Validator.
	 */
	class ExitValidator extends FocusAdapter {
		/**
		 * Cleared while the warning is posted and set again before focus is requested, so a
		 * validation that re-enters during that window cannot post a second warning.
		 */
		private boolean showerror = true;
		private double value;
		
		@Override
		public void focusGained(FocusEvent e) {
			final JTextField c = (JTextField) e.getSource();
			c.selectAll();
		}

		@Override
		public void focusLost(FocusEvent e) {
			validateInput();
			// Runs after validateInput so a valid entry is stored and reported. An invalid entry
			// has already been reset by validateInput. The event is not read, which lets
			// forceValidateInput pass null.
			setNumberIntern(value);
		}

		/**
		 * validate input.
		 * @return true if valid
		 */
		public boolean validateInput() {
			try {
				// Accepts a comma as the decimal separator as well as a dot.
				final String s = getText().replace(',', '.');
				
				// Empty text counts as valid only when setCanBeEmpty was called. Otherwise
				// parseDouble throws and value falls back to min.
				if (s.length() == 0 && canBeEmpty) {
					return true;
				}
				
				value = Double.parseDouble(s);
				if (value >= min && value <= max) {
					Main_GUI.resetStatusMessage();
					return true;
				}
			} catch (final NumberFormatException nfe) {
				// Unparsable text starts from min before the reset rules below apply.
				value = min;
			}

			if (showerror) {
				showerror = false;
				String s;
				// -Integer.MAX_VALUE and Integer.MAX_VALUE together mark the unbounded default
				// range, so no bounds are quoted.
				if (min == -Integer.MAX_VALUE && max == Integer.MAX_VALUE) {
					s = "The input value must be a valid number";
				} else {
					s = "The input value must be a number between "
							+ NiceDataFormat.toString(min) + " and "
							+ NiceDataFormat.toString(max);
				}
				Main_GUI.setStatusMessage(StatusBar.MessageType.WARNING, s, 0);
				showerror = true;
				JValidateNumberField.this.requestFocus();
				selectAll();
			}

			// If the range contains zero, any invalid input resets to 0, not to the nearest bound.
			// With range -5..5 an entry of 9 becomes 0; with range 2..5 it becomes 5.
			if (min <= 0 && max >= 0) {
				value = 0;
			} else if (value < min) {
				value = min;
			} else if (value > max) {
				value = max;
			}
			// Notifies the listener only if the reset value differs from the stored number.
			// Otherwise only the invalid text is replaced by the reset value.
			if (Double.compare(number, value) != 0) {
				setNumberIntern(value);
			} else {
				setNumber(value);
			}
			if (canBeEmpty) {
				// An empty-allowed field is cleared after an invalid entry instead of showing the
				// reset value.
				JValidateNumberField.this.setText("");;
			}
			return false;
		}

		/**
		 * get value.
		 * @return value of text
		 */
		private double getValue() {
			return value;
		}
	}

	/**
	 * Key Validator.
	 */
	class KeyValidator extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter applies the value without waiting for focus to leave the field.
				if (exitValidator.validateInput()) {
					setNumberIntern(exitValidator.getValue());
				}
			}
		}
	}

	private final boolean doubleValues;

	private final ExitValidator exitValidator;

	private boolean roundDoubles = true;
	private double max;


	private double min;
	private int decimals = 5;
	private double number;

	private NumberChangedInterface numberChangedInterface;
	private boolean canBeEmpty = false;

	/**
	 * constructor.
	 */
	public JValidateNumberField() {	this(-Integer.MAX_VALUE, Integer.MAX_VALUE, true);}
	
	/**
	 * constructor.
	 * @param doubles doubles
	 */
	public JValidateNumberField(boolean doubles) {this(-Integer.MAX_VALUE, Integer.MAX_VALUE, doubles);}
	
	/**
	 * constructor.
	 * @param min minimum
	 * @param max maximum
	 * @param dblvalues doubles
	 */
	public JValidateNumberField(double min, double max, boolean dblvalues) { this(0, min, max, dblvalues); }
	
	/**
	 * constructor.
	 * @param startValue number of columns
	 * @param min minimum
	 * @param max maximum
	 * @param dblvalues doubles
	 */
	public JValidateNumberField(int startValue, double min, double max, boolean dblvalues) {
		// The int argument is the column count passed to JTextField, not a starting number.
		super(startValue);

		doubleValues = dblvalues;
		setMinMax(min, max);
		// Starts at min when the range is entirely positive, otherwise at 0.
		number = (min > 0) ? min : 0;

		exitValidator = new ExitValidator();
		this.addFocusListener(exitValidator);
		this.addKeyListener(new KeyValidator());
	}

	/**
	 * Validate input.
	 */
	public void forceValidateInput() {
		exitValidator.focusLost(null);
	}
	
	/**
	 * Get Maximum value.
	 * @return max
	 */
	public double getMax() {
		return max;
	}

	/**
	 * Get minimum value.
	 * @return min
	 */
	public double getMin() {
		return min;
	}

	/**
	 * Get number value.
	 * @return number
	 */
	public double getNumber() {
		return number;
	}

	/**
	 * Handle changes.
	 */
	public void handleChanges() {
		final String text = getText();

		try {
			double number = Double.parseDouble(text);
			if (!doubleValues) {
				number = (int) number;
			}
			// Throws so an out-of-range value takes the same red-text path as unparsable text.
			if (number > getMax() || number < getMin()) {
				throw new NumberFormatException(".");
			}
		} catch (final NumberFormatException e) {
			setForeground(Color.RED);
			return;
		}
		setForeground(Color.BLACK);

		// Validates only if the text is unchanged after a short delay
		class WaitThread extends Thread {
			String textSaved;

			public WaitThread(final String text) {
				textSaved = text;
			}

			@Override
			public void run() {
				try {
					// Waits 100 ms. Validation then runs only if the text is still the same, so it
					// does not interrupt typing.
					Thread.sleep(100);
				} catch (final InterruptedException e) {
				}
				// The text is read and rewritten on the event thread, so this cannot race with typing.
				SwingUtilities.invokeLater(() -> {
					final String s = getText();

					if (s != null) {
						if (s.equals(textSaved)) {
							double number = Double.parseDouble(textSaved);
							if (!doubleValues) {
								number = (int) number;
							}
							// Skips validation when the typed value already equals the stored number,
							// so the text is not rewritten mid-edit.
							if (getNumber() == number) {
								return;
							}

							// Keeps the caret in place, clamped to the end because validation may have
							// shortened the text.
							final int pos = getCaretPosition();
							forceValidateInput();
							int po = pos;
							if (po > getText().length()) {
								po = getText().length();
							}
							setCaretPosition(po);
						}
					}
				});
			}
		}

		new WaitThread(text).start();
	}

	/** Set field can be empty */
	public void setCanBeEmpty() {
		canBeEmpty = true;
	}
	
	/** set field decimals.
	 * @param dec decimals
	 */
	public void setDecimals(int dec) {
		// Values of zero or less are ignored; larger values are capped at 10.
		if (dec > 0) {
			decimals = Math.min(dec, 10);
		}
	}

	/**
	 * Set max and min
	 * @param min minimum
	 * @param max maximum
	 */
	public void setMinMax(double min, double max) {
		this.min = min;
		this.max = max;
		// Clamps the current number into the new range before the text is refreshed.
		if (number < min) {
			number = min;
		}
		if (number > max) {
			number = max;
		}

		if (doubleValues) {
			setText(NiceDataFormat.toString(number));
		} else {
			setText(NiceDataFormat.toString((int)number));
		}
		if (min == -Integer.MAX_VALUE && max == Integer.MAX_VALUE) {
			setToolTipText("Number value");
		} else if (max == Integer.MAX_VALUE) {
			setToolTipText("Number above zero");
		} else {
			setToolTipText("Number between " + NiceDataFormat.toString(min) + " and "
					+ NiceDataFormat.toString(max));
		}
	}

	/** set number.
	 * @param num number.
	 */
	public void setNumber(double num) {
		if (doubleValues) {
			// With rounding on, the value keeps one decimal, e.g. 2.46 becomes 2.5. It is then
			// rounded again to the configured decimals for display.
			number = (roundDoubles) ? Math.round(num * 10) / 10.0 : num;	// Avrundas till en deciml
			setText(NiceDataFormat.toString(fixedDecimals(number,decimals)));
		} else {
			number = num;
			// Integer fields store the full value but display it truncated, e.g. 3.9 shows as 3.
			setText(NiceDataFormat.toString((int)number));
		}
	}

	/** set Number Changed Interface.
	 * @param obj object.
	 */
	public void setNumberChangedInterface(NumberChangedInterface obj) {
		numberChangedInterface = obj;
	}

	/** set number internally.
	 * @param num number
	 */
	public void setNumberIntern(double num) {
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. The listener
		// fires only when the stored (rounded) number changes, receives that number and always ID 0.
		if (Double.compare(number,num) != 0) {
			final double old = number;
			setNumber(num);
			if (numberChangedInterface != null && Double.compare(old, number) != 0) {
				numberChangedInterface.NumberChanged(0, number);
			}
		}
	}

	/** set round doubles.
	 * @param round round
	 */
	public void setRoundDoubles(boolean round) {
		roundDoubles = round;
	}

	/** set up auto change. */
	public void setupAutoChange() {
		// changedUpdate reports attribute changes only, so only inserts and removals revalidate.
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(final DocumentEvent e) {}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				handleChanges();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				handleChanges();
			}
		});
	}
	
	private double fixedDecimals(final double x, final int newScale) {
	    // new BigDecimal(x) uses the exact binary value of x, and HALF_EVEN rounds exact ties to
	    // the even digit.
	    final BigDecimal a = new BigDecimal(x).setScale(newScale, RoundingMode.HALF_EVEN);
	    return a.doubleValue();
	}
}
